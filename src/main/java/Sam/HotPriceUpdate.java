/*
 * Shows an operator a maintenance form for a one-off price change and then applies the values
 * submitted from it. presentMask loads the "hotprice" field definitions through
 * SendYB.execute(1003) and fills their defaults in setMaintDefault. InitFieldArray then turns them
 * into form inputs, which go out as a GUI MAINTENANCE message whose confirm callback is named
 * CMD_HOT_PRICE_UPDATE. sendPriceUpdate reads the submitted InputData and builds an update of
 * barcode_price_new limited to a set of stores. It runs that update through SendYB.execute(1001),
 * closes the form and shows a dialog with the raw result. The two methods share state only through
 * the ws object they are given.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.InitFieldArray;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.TmpFieldList;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import jwebsocket.ParmVal;

public class HotPriceUpdate implements MsgConstants {

	public void execute(BaseElvis ws) {
		presentMask(ws);
	}
	
	public void presentMask(BaseElvis ws) {
		
		
		TmpFieldList[] fArray = null;
		MainElvis.logger.info(" ** Present data entry mask");
		
		String query = TmpFieldList.query;
		// replaceFirst returns a new string, so only this local copy gets the table name and the
		// shared TmpFieldList.query template keeps its "NNNN" placeholder.
		query = query.replaceFirst("NNNN", "hotprice");
		MainElvis.logger.info(" EXECUTING : " + query);
		String q_result = null;
		q_result = SendYB.execute(1003,query, ws);
		MainElvis.logger.info("RESULT:" + q_result + "<end>");
		// A failed query and a result that gson maps to null both report error SAM/0009 and return
		// before any form is built or sent.
		if (ws.isQueryResultOk(q_result)) {
			fArray = ws.gson.fromJson(q_result, TmpFieldList[].class);
			if (fArray == null) {
				ws.errorManager.exec("SAM", "0009", ws);
				return;
			}
		} else {
			ws.errorManager.exec("SAM", "0009", ws);
			return;
		}
		
		// Defaults have to be in Val before InitFieldArray.exec reads the array to build the
		// inputs.
		fArray = setMaintDefault(fArray, ws);
		
		// Prepare Array of Parms from tmpfieldlist 
		InitFieldArray initFieldArray = new InitFieldArray();
		Object[] oo = initFieldArray.exec(false, "hotprice", fArray, false, ws);
		
		JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(oo,MainElvis.logger);
		
		// Confirm routes to CMD_HOT_PRICE_UPDATE and abort to CMD_MAINT_ABORT, and the prepared
		// field array travels as the Inputs parameter.
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", ws.lh.getMsg(51501, 0)),
				new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
				new ParmVal("Callbackconfirm", "CMD_HOT_PRICE_UPDATE"),
				new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)),
				new ParmVal("Callbackabort", "CMD_MAINT_ABORT"),
				new ParmVal("Inputs", pArray));
		
		String s = ws.jsonFactory.Build("SAM","GUI","MAINTENANCE"," "," ",0,parm);
		MainElvis.logger.info("SENDING SUPER JSON" + s + "<end>");
		
		// If Build yields null, nothing is sent; a send failure is only logged and the method ends
		// normally.
		if (s != null) {
			try { 
				ws.sendMessageJs(s);
			}catch (IOException e) {
				MainElvis.logger.logException(e);
			}
		}
	}
	
	
	
	
	/**
	 * Overwrites Val in place for the listed database field names and returns the same array, so
	 * unlisted fields keep the values the query gave them; a null Dbfieldname makes the string
	 * switch throw NullPointerException.
	 */
	private TmpFieldList[]  setMaintDefault(TmpFieldList[] fArray,BaseElvis ws) {
		int i;
		for(i=0;i<fArray.length;i++) 
			switch(fArray[i].Dbfieldname) {
			case "n0_company_id":
				//numeric
				fArray[i].Val = ws.Company_id+"";
				break;
			case "n0_logo_id":
				fArray[i].Val = ws.Logo_id+"";
				break;
			case "n0_store_id":
				fArray[i].Val = ws.Store_id+"";
				break;
			case "n0_store_group_id":
				fArray[i].Val = "0";
				break;
			case "sz_price":
				fArray[i].Val = "";
				break;
			case "sz_item_code":
				//alphanumeric
				fArray[i].Val = "0";
				break;
			}
		return fArray;
	}
	
	
	
	public String sendPriceUpdate(JsonNode jsonParmsArray, Sam_2 ws) {
		
		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData",jsonParmsArray);
		// Group and store start as the text "null" so that "no selection" and a submitted "null"
		// value both take the same branch below.
		String selectedGroup ="null";
		String selectedStore ="null";
		String whereLookupId =null;
		String sz_price = null;
		String sz_item_code = null;
		String query = "update elvispos.barcode_price_new set n0_price = ";
		MainElvis.logger.info(" HERE I SHOULD UPDATE PRICE");
		
		for (JsonNode n : jsonParms) {
			// Group and store are matched in an else-if chain, while price and item code are
			// tested separately; if a dbField appears twice, the last value wins.
			if(n.getStringValue("dbField").equalsIgnoreCase("n0_store_group_id")) {
				selectedGroup = n.getStringValue("value");
				MainElvis.logger.info("n0_store_group_id ");
			}
			else if (n.getStringValue("dbField").equalsIgnoreCase("n0_store_id")) {
				selectedStore = n.getStringValue("value");
				if(!selectedStore.equalsIgnoreCase("null")) {
					// The form value is a store id and is swapped for its lookup store number;
					// Integer.parseInt sits outside the try below, so a non-numeric store value
					// escapes this method as NumberFormatException.
					selectedStore = ws.getLookupStoreNumber(Integer.parseInt(selectedStore));
				}
				
			}
		
			if(n.getStringValue("dbField").equalsIgnoreCase("sz_price")) {
				sz_price = n.getStringValue("value");

			} 
			if(n.getStringValue("dbField").equalsIgnoreCase("sz_item_code")) {
				sz_item_code = n.getStringValue("value");

			} 
			
		}
			String q_result = null;
			try {
			// numeric inputs are parsed so only plain numbers reach the SQL text
			String priceLiteral = sz_price == null ? null : new BigDecimal(sz_price.trim()).toPlainString();
			// A chosen group overrides a chosen store, and with neither the update covers every
			// store whose logo matches ws.Logo_id; e.g. group 5 selects the lookup numbers of the
			// stores listed under store_group_def n0_id 5.
			if(!selectedGroup.equalsIgnoreCase("null")) {
				String groupLiteral = Long.toString(Long.parseLong(selectedGroup.trim()));
				whereLookupId = " AND n0_store_id IN  (select   (select n0_lookup_store_number from system.store where n0_store_id = "
						+ "  system.store_group_def.n0_store_id )  "
						+ "  from system.store_group_def where n0_id = "+groupLiteral+") ";
			} else if (!selectedStore.equalsIgnoreCase("null")) {
				// selectedStore already holds the lookup number obtained while reading the inputs.
				whereLookupId = " AND n0_store_id = "+selectedStore+" ";
															
			} else {
				//tutti i punti vendita del logo
				
				whereLookupId = " AND n0_store_id IN  (select n0_lookup_store_number from system.store where n0_logo_id = "+ws.Logo_id+") ";

			}
		
			// single quotes in the item code are doubled so the SQL literal stays closed
			String itemCodeLiteral = sz_item_code == null ? null : sz_item_code.replace("'", "''");
			// For price 2.5, item code O'K and store 12 this yields "... n0_price = 2.5 where
			// sz_barcode = 'O''K'  AND n0_store_id = 12 ".
			query += priceLiteral+" where sz_barcode = '"+itemCodeLiteral+"' "+whereLookupId;
			MainElvis.logger.info(" EXECUTING : " + query);
			q_result = SendYB.execute(1001, query, ws);
			} catch (NumberFormatException e) {
				MainElvis.logger.warning("Hot price update: invalid numeric value " + e.getMessage());
			}

			String title = "Hot Price Update";
			String image = "notfound.png";
			
			String infoLine = "Query Result:"+ q_result;
			// The form is closed whatever the outcome, before the result dialog appears.
			ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, ws);	

			// Only a result ending in DONE counts as success and switches the image.
			if(q_result != null && q_result.endsWith("DONE")) {
				image = "congrats.png";
			}
				
			ws.dialogMsg(title, infoLine, image);

		// The caller always gets null; the outcome reaches the operator only through the dialog.
		return null;
	}
	
}
