package Sam;

import zenvifen.Logo;

/** Maintenance of the logos (system.logos). */
public class LogosMnt extends MaintBase {

	public LogosMnt() {
		super("logos", "system.logos", "n0_logo_id", "id", "logo", "CMD_LOGO_MAINT_OK", "ADD_RECORD_LOGO", "Insegne");
	}

	/** All logos of the operator's logo (the search template with an empty search text). */
	@Override
	String listAll(Sam_2 ws) {
		return runQuery(Logo.query_like.replace("NNNN", "") + ws.operatorLogIn.getLogo(), ws);
	}

	public void showLogos(String query, boolean search, Sam_2 ws) {
		show(query, search, ws);
	}

	public void deleteLogo(boolean dialog, int row, Sam_2 ws) {
		delete(dialog, row, ws);
	}
}
