/*
 * Turns an array of TmpFieldList field definitions into InputFieldsMask objects for an input form,
 * one per field and in array order. For each field it resolves the label and trailing label
 * through ws.lh, then adjusts ReadOnly, HiddenField and Type from the operator level, the update
 * flag and the table name. Visible select fields with a DataListQuery get their query filled with
 * the logged-in operator's company, logo, store, device and language, run through SendYB, and
 * turned into an InputDataList option list. In update mode the company and logo values read from
 * earlier fields feed the queries of later fields, so field order matters.
 */
package zenvifen;

import java.math.BigDecimal;
import java.util.ArrayList;

public class InitFieldArray {

	/**
	 * Entries of fArray are changed in place (HiddenVal, ReadOnly, HiddenField, Type), so the
	 * caller sees those changes after the call; ws must be non-null because its operator login is
	 * read before the loop.
	 */
	public Object[] exec(boolean isUpdate, String tableName, TmpFieldList[] fArray, boolean isCashManagement, BaseElvis ws) {
		ArrayList<Object> funcs = new ArrayList<Object>();
		IsNumeric isNumber = new IsNumeric();

		// Set only in update mode from the n0_company_id and n0_logo_id fields; if those fields
		// are absent or come after a select field in fArray they are still null there, and
		// toSqlNumber then puts the text null into the query.
		String company = null;
		String logo = null;
		boolean isFunctionGroup = false;
		int operator_level = ws.operatorLogIn.getOperatorLevel();
		for (int i = 0; i < fArray.length; i++) {
			String msg;
			if (fArray[i].Label == null)
				msg = "Non Definito";
			// LABEL is a CONST STRING
			// shall NOT be translated
			else if (fArray[i].Label.startsWith("--"))
				msg = fArray[i].Label.substring(2);
			else
				try {
					// A label that parses as an integer is a message id, e.g. "120" becomes
					// ws.lh.getMsg(120, 0); any other text, e.g. "Name", is shown as is.
					msg = ws.lh.getMsg(Integer.parseInt(fArray[i].Label), 0);
				} catch (NumberFormatException e) {
					msg = fArray[i].Label;
				}

			String msgAfter;
			// Falls back to the four-letter string "null" rather than a null reference, the same
			// convention HiddenVal gets just below.
			if (isNumber.check(fArray[i].LabelAfter)) {
				msgAfter = ws.lh.getMsg(Integer.parseInt(fArray[i].LabelAfter), 0);
			} else if ((fArray[i].LabelAfter != null) && (fArray[i].LabelAfter.startsWith("--"))) {
				msgAfter = fArray[i].LabelAfter.substring(2);
			} else
				msgAfter = "null";

			if (fArray[i].HiddenVal == null)
				fArray[i].HiddenVal = "null";

			if ((isUpdate == true) && (fArray[i].Dbfieldname.equalsIgnoreCase("n0_company_id"))) {
				company = fArray[i].Val;
				fArray[i].ReadOnly = 1;
			}

			if ((isUpdate == true) && (fArray[i].Dbfieldname.equalsIgnoreCase("n0_logo_id"))) {
				logo = fArray[i].Val;
				MainElvis.logger.info(" logo is :" + logo);
				if(tableName.equalsIgnoreCase("promos") == false) {
					fArray[i].ReadOnly = 1;
				}
			}

				if ( (operator_level < 3) && (isUpdate == true) && (fArray[i].Dbfieldname.equalsIgnoreCase("n0_store_id") )) {
					fArray[i].ReadOnly = 1;
				}

			// Turning the field into a TEXTFIELD keeps it out of the select branch, since that
			// branch only takes SELECTFIELD and SELECTSTRING types.
			if ((isUpdate == false) && (operator_level == 1) && (fArray[i].Dbfieldname.equalsIgnoreCase("n0_company_id")) && (tableName.equalsIgnoreCase("companies")==true)) {
				fArray[i].Type = "TEXTFIELD";
			}

			if ((isUpdate == false) && (operator_level == 2) && (fArray[i].Dbfieldname.equalsIgnoreCase("n0_logo_id")) && (tableName.equalsIgnoreCase("logos")==true)) {
				fArray[i].Type = "TEXTFIELD";
			}

			// Hidden fields also skip the option-list query, because the select branch requires
			// HiddenField == 0.
			if (operator_level == 1) {
				if (fArray[i].Dbfieldname.equalsIgnoreCase("n0_logo_id") || fArray[i].Dbfieldname.equalsIgnoreCase("n0_store_id")
						|| fArray[i].Dbfieldname.equalsIgnoreCase("n0_device_group_id") || fArray[i].Dbfieldname.equalsIgnoreCase("n0_device_id")) {
					fArray[i].HiddenField = 1;
				}
			}

			if (operator_level == 2) {
				if (fArray[i].Dbfieldname.equalsIgnoreCase("n0_store_id") || fArray[i].Dbfieldname.equalsIgnoreCase("n0_device_group_id")
						|| fArray[i].Dbfieldname.equalsIgnoreCase("n0_device_id")) {
					fArray[i].HiddenField = 1;
				}
			}

			if (operator_level == 4) {
				if (fArray[i].Dbfieldname.equalsIgnoreCase("n0_store_id")) {
					fArray[i].ReadOnly = 1;
				}
			}

			// For level 3 on the devices table the device id field is forced visible, whatever its
			// stored HiddenField value.
			if (operator_level == 3) {
				if (fArray[i].Dbfieldname.equalsIgnoreCase("n0_device_id") && (tableName.equalsIgnoreCase("devices")==true)) {
					fArray[i].HiddenField = 0;
				}
			}

			if (((fArray[i].Type.equalsIgnoreCase("SELECTFIELD")) || (fArray[i].Type.equalsIgnoreCase("SELECTSTRING"))) && (fArray[i].DataListQuery != null)
					&& (fArray[i].HiddenField == 0)) {

				String query = fArray[i].DataListQuery;
				MainElvis.logger.info(" Query defined on DB is " + query);
				// The sentinel text FUNCTION_GROUP_QUERY is not SQL; it is swapped for the query
				// built by ws.getFunctionGroupQuery, and none of the placeholder substitutions
				// below apply to it.
				if(query.equalsIgnoreCase("FUNCTION_GROUP_QUERY")) {
					isFunctionGroup = true;
					query = ws.getFunctionGroupQuery(ws,false);
				} else {
					// Only :<logo> is replaced at every occurrence; the other placeholders are
					// replaced at their first occurrence only, so a query using one of them twice
					// keeps the second copy literally.
					query = query.replaceFirst(":<company>", "" + ws.operatorLogIn.getCompany());
					query = query.replaceAll(":<logo>", "" + ws.operatorLogIn.getLogo());
					query = query.replaceFirst(":<deviceid>", "" + ws.device_id.devicenumber);
					query = query.replaceFirst(":<storeId>", "" + ws.operatorLogIn.getStore());
					query = query.replaceFirst("LLLL", ws.operatorLogIn.theUser.lang);
					if (operator_level == 1) {
						query = query.replaceFirst("KKKK", toSqlNumber(company));
					} else {
						query = query.replaceFirst("KKKK", "" + ws.operatorLogIn.getCompany());
					}

					// When a level-2 operator edits the logo field outside promos, the option list
					// is narrowed to the record's own logo, using the value captured from the
					// n0_logo_id field.
					if ((isUpdate == true) && (operator_level == 2) && (fArray[i].Dbfieldname.equalsIgnoreCase("n0_logo_id")) && (tableName.equalsIgnoreCase("promos")==false)) {
						query += " and n0_logo_id = " + toSqlNumber(logo);
					}
					query = query.replaceFirst("BBBB", "" + ws.operatorLogIn.getLogo());
					MainElvis.logger.info(" Lang " + ws.operatorLogIn.theUser.lang);
					MainElvis.logger.info(" Company  " + ws.operatorLogIn.getCompany());
				}
				MainElvis.logger.info("EXECUTING: " + query);
				String q_result = null;
				q_result = SendYB.execute(1003, query, ws);
				MainElvis.logger.info("RESULT @ 2:"+q_result+"<end>");
				// A failed function-group query is retried with getFunctionGroupQuery(ws, true);
				// if that also fails the MAINT error is raised, and the field still gets the EMPTY
				// list below.
				if((BaseElvis.isQueryResultOk(q_result) == false) && (isFunctionGroup == true)) {
					query = ws.getFunctionGroupQuery(ws,true);
					q_result = SendYB.execute(1003, query, ws);

					if (BaseElvis.isQueryResultOk(q_result) == false) {
						ws.errorManager.exec("MAINT","1",ws);
					}
				}


				TmpData[] tmpDataListArray = null;
				if(BaseElvis.isQueryResultOk(q_result)) {
					tmpDataListArray = (TmpData[]) BaseElvis.gson.fromJson(q_result, TmpData[].class);
				}
				else {

					// set default list to "EMPTY" when the query returns no data
					tmpDataListArray = new TmpData[1];
					tmpDataListArray[0] = new TmpData();
					tmpDataListArray[0].id = "0";
					tmpDataListArray[0].descr = "EMPTY";
				}

				InputDataList[] inputDataList = new InputDataList[tmpDataListArray.length];

				for (int j = 0; j < tmpDataListArray.length; j++) {
					// Descriptions are trimmed before display, while ids are passed through
					// unchanged.
					inputDataList[j] = new InputDataList(tmpDataListArray[j].descr.trim(), tmpDataListArray[j].id);
				}

				// Company and logo lists stay selectable only for levels 1 and 2 respectively; the
				// logo field in promos is left editable for every level.
				if ((fArray[i].Dbfieldname.equalsIgnoreCase("n0_company_id")==true) && (operator_level != 1) ) {
					fArray[i].ReadOnly = 1;
				}
				if ((fArray[i].Dbfieldname.equalsIgnoreCase("n0_logo_id")==true) && (operator_level != 2) && (tableName.equalsIgnoreCase("promos")==false)) {
					fArray[i].ReadOnly = 1;
				}


				funcs.add(new InputFieldsMask(fArray[i].Id, fArray[i].Dbfieldname, msg, fArray[i].Val, fArray[i].Type, fArray[i].Mask, fArray[i].Maxlen,
						fArray[i].Minlen, fArray[i].Required, fArray[i].ReadOnly, msgAfter, fArray[i].HiddenVal, fArray[i].HiddenField, fArray[i].LinkedField,
						inputDataList, ws));
			} else {

				// Only non-select fields get the counter suffix, e.g. label "Coin" with
				// denomCounter 5 becomes "Coin #[5]".
				if (isCashManagement) {
					msg = msg + " #[" + fArray[i].denomCounter + "]";
				}
				funcs.add(new InputFieldsMask(fArray[i].Id, fArray[i].Dbfieldname, msg, fArray[i].Val, fArray[i].Type, fArray[i].Mask, fArray[i].Maxlen,
						fArray[i].Minlen, fArray[i].Required, fArray[i].ReadOnly, msgAfter, fArray[i].HiddenVal, fArray[i].HiddenField, fArray[i].LinkedField,
						null, ws));
			}

			MainElvis.logger.info("Id: " + fArray[i].Id + " Dbfieldname: " + fArray[i].Dbfieldname + " msg: " + msg + " Val: " + fArray[i].Val + " type: "
					+ fArray[i].Type);

			MainElvis.logger.info("msgAfter: " + msgAfter + " HiddenVal: " + fArray[i].HiddenVal + " HiddenField: " + fArray[i].HiddenField);

		}

		// The array is typed Object[], but each element is an InputFieldsMask.
		return funcs.toArray();
	}

	/**
	 * Normalizes a value through BigDecimal before it goes into SQL, e.g. " 42 " becomes "42" and
	 * "1E3" becomes "1000"; a null or non-numeric value becomes the text null.
	 */
	private static String toSqlNumber(String value) {
		if (value == null) {
			return "null";
		}
		try {
			return new BigDecimal(value.trim()).toPlainString();
		} catch (NumberFormatException e) {
			return "null";
		}
	}

}
