package Sam;

import zenvifen.Company;

/** Maintenance of the companies (system.companies). */
public class CompaniesMnt extends MaintBase {

	public CompaniesMnt() {
		super("companies", "system.companies", "n0_company_id", "id", "company", "CMD_COMPANY_MAINT_OK", "ADD_RECORD_COMPANY", "Societa'");
	}

	/** All companies (the search template with an empty search text). */
	@Override
	String listAll(Sam_2 ws) {
		return runQuery(Company.query_like.replace("NNNN", ""), ws);
	}

	public void showCompanies(String query, boolean search, Sam_2 ws) {
		show(query, search, ws);
	}

	public void deleteCompany(boolean dialog, int row, Sam_2 ws) {
		delete(dialog, row, ws);
	}
}
