package Sam;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;

/**
 * The reason codes an operator picks from when giving a discount by hand (GenericInputHandling
 * promptForReasonCodes): the rows of system.reason_codes of one reason type, in the operator's
 * language, ordered by code.
 */
public class ReasonCodeHandling {

	static final String QUERY = "SELECT sz_reason_code AS code, sz_description AS descr FROM system.reason_codes "
			+ "WHERE sz_reason_type = ? AND n0_language = ? ORDER BY sz_reason_code";

	/** The codes of the type in the language; null when there is none (the caller then gives up). */
	public ReasonCodeRecords[] get_reasoncodesArray(String reasonType, int langCode, Sam_2 ws) {
		String result = DbAccessByNick.queryJson(QUERY, reasonType, langCode);
		if (!BaseElvis.isQueryResultOk(result)) {
			BaseElvis.logger.warning("No reason codes of type " + reasonType + " for language " + langCode);
			return null;
		}
		return BaseElvis.gson.fromJson(result, ReasonCodeRecords[].class);
	}
}
