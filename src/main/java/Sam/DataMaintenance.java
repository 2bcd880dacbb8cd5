/*
 * Routes maintenance and selection commands from the GUI to the per-entity maintenance helpers
 * held by the Sam_2 session object, and turns a chosen list row into an action. execute dispatches
 * each command string. Search commands build a LIKE query from templates. Selection commands
 * convert the GUI's 1-based row into a 0-based index, which maintAction resolves through
 * gS.promptAction into an "entity.ACTION" string. Customer selections for invoicing run
 * isInvoiceableCustomer and then getCustomerDocumentType, which asks for the document type and
 * fiscal regime and records VAT exemption, split payment and document type on T_Manager.
 * genericSearch must run before setMaintField, because it stores the field id that the later
 * callback fills.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.Addresses;
import zenvifen.BaseElvis;
import zenvifen.Company;
import zenvifen.Customer;
import zenvifen.DeviceId;
import zenvifen.FunctionDialogItem;
import zenvifen.Logo;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.Store;
import zenvifen.TmpData;
import zenvifen.User;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.BarcodePrice;
import peldeTra.InfoDialog;
import peldeTra.VelocityCode;

import telbeFen.CustomerSearch;

/**
 * The fields carry state from one GUI request to the next: the target field of a generic search
 * and the flag that skips the customer search after a VAT exemption prompt.
 */
public class DataMaintenance implements MsgConstants {
	
	/**
	 * jsonParmsArray and jsonParms are filled by genericSearch from the request's "parms" node and
	 * its "InputData" list.
	 */
	JsonNode jsonParmsArray;
	List<JsonNode> jsonParms;
	/**
	 * Field id saved by genericSearch and sent back by setMaintField as FieldId, so the GUI knows
	 * which input receives the chosen value; it keeps its value until the next search.
	 */
	String fieldToSet;

	/**
	 * Set to true just before ws.vex.execute(true) in getCustomerDocumentType. When a vatex.SELECT
	 * action then arrives, a true flag skips the customer search. The flag is cleared either way,
	 * so only one selection is affected.
	 */
	private boolean doNotSearch=false;
	/**
	 * Used to drop the time part of dates: formatting to yyyy-MM-dd and parsing back gives
	 * midnight of the same day, so dateIntIsOk compares whole days.
	 */
	SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd");
	DataMaintenance() {

	}


	/**
	 * Dispatches one GUI command string; commands not listed do nothing, and the result is always
	 * null. The ADD_RECORD commands first close the search dialog and then open an empty mask,
	 * calling presentMask with false and row 0.
	 */
	public String execute(String command, Sam_2 ws) {
		MainElvis.logger.info("Data Maintenance executing " + command);
		switch (command) {
			case "$CMD_SET_ACC_PARM$": 
				ws.accountParmMnt.execute(ws,false);
				break;
			case "$CMD_LOGIN_MANAGER$":
				ws.operatorMnt.execute(ws);
				break;
			case "$MNT_DEVICES$": 
				ws.devicesMnt.execute(ws);
				break;
			case "$SEARCH_MAINT$": 
				genericSearch(ws);
				break;
			case "$FEED_MAINT_FIELD$": 
				setMaintField(ws);
				break;
				
			case "$MNT_ITEM$": ws.itemMnt.execute(ws);
							break;
			
			case "$ADD_RECORD_ITEM$": ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",  null, null, null, 0,ws);
			ws.itemMnt.presentMask(false,0, ws); break;
			
			case "$DELETE_RECORD_ITEM$": ws.itemMnt.deleteItem(ws); break;
			
			case "$MNT_LOGOS$": ws.logosMnt.execute(ws);
							break;
			case "$ADD_RECORD_LOGO$": ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",  null, null, null, 0,ws);
							ws.logosMnt.presentMask(false,0, ws );
							break;
			case "$DELETE_RECORD_LOGO$": ws.logosMnt.deleteLogo(true,-1, ws); break;
			case "$MNT_STORES$": ws.storesMnt.execute(ws);
							break;
			case "$ADD_RECORD_STORE$": ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",  null, null, null, 0,ws);
							ws.storesMnt.presentMask(false,0, ws );
							break;
			case "$DELETE_RECORD_STORE$": ws.storesMnt.deleteStore(true,-1, ws); break;
			
			case "$MNT_COMPANIES$": ws.companiesMnt.execute(ws);
							break;
			case "$ADD_RECORD_COMPANY$": ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",  null, null, null, 0,ws);
							ws.companiesMnt.presentMask(false,0, ws );
							break;
			case "$DELETE_RECORD_COMPANY$": ws.companiesMnt.deleteCompany(true,-1, ws); break;
			
			case "$ADD_RECORD_OPER$": ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",  null, null, null, 0,ws);
							ws.operatorMnt.presentMask(false,0, ws );
							break;
			case "$DELETE_RECORD_OPER$": ws.operatorMnt.deleteOperator(true,-1, ws); break;
					
			// Barcode maintenance, barcode deletion and pending order deletion are accepted but do
			// nothing here.
			case "$CMD_BARCODE_MAINT$":
			case "$DELETE_RECORD_BARCODE$":
							break;
			case "$ADD_RECORD_BARCODE$": ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",  null, null, null, 0,ws);
							break;
			case "$CMD_TND_CONSTR$": ws.tenderConstraints.execute(ws); break;
			case "$ADD_RECORD_TND_CONSTR$":
							ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",  null, null, null, 0,ws);
							ws.tenderConstraints.presentMask(false,0, ws);
							break;
			case "$DELETE_RECORD_TND_CONSTR$": ws.tenderConstraints.deleteTender(false,0, ws); break;
			
			case "$CMD_FUNC_GROUP$": ws.functionGroupMnt.execute(ws); break;
			case "$ADD_RECORD_FGROUP$" : ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",  null, null, null, 0,ws);
							ws.functionGroupMnt.presentMask(false,0, ws );
							break;
			case "$DELETE_RECORD_FGROUP$": ws.functionGroupMnt.deleteFgroup(true,-1, ws); break;
			
			case "$MNT_STORE_GROUP$": ws.storeGroupMnt.execute(ws); break;
			case "$ADD_RECORD_STOREGROUP$": ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",  null, null, null, 0,ws);
							ws.storeGroupMnt.presentMask(false,0, ws);
							break;
			case "$DELETE_RECORD_STOREGROUP$": ws.storeGroupMnt.deleteStoreGroup(true,-1, ws); break;
			
			case "$DELETE_RECORD_DEVICE$": ws.devicesMnt.deleteDevice(true, -1, ws); break;
			case "$ADD_RECORD_DEVICE$": ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",null, null, null, 0,ws);
						ws.devicesMnt.presentMask(false,0, ws);
						break; 
			case "$DELETE_PENDING_ORDER$":
				break;
			// Runs the text typed into the search center. The data type chosen when the dialog was
			// opened selects a query template, and its placeholder tokens are replaced by the
			// quoted search text and by the operator's language, logo or store.
			case "$SEARCH_CENTER_MAINT$":
					String dataType = ws.gS.getDataType();
					MainElvis.logger.info("Data Type is " + dataType);
					String query;
					switch (dataType) {
						case "users":
							query = User.query_like;
							String srch= ws.jsonFactory.getParmsString("Datum");
							// replaceAll reads its second argument as a replacement pattern, so
							// the text goes through quoteLiteral to be inserted exactly as typed.
							query = query.replaceAll("NNNN", quoteLiteral(srch));
							query = query.replaceFirst("LLLL", ws.operatorLogIn.theUser.lang);

							// Narrows the operators listed to the login's scope. Level 1 sees
							// records with a company but no logo or store. Level 2 sees its own
							// company's records that have a logo and no store. Level 3 sees its
							// own company and logo with a store id above zero or none. Level 4
							// sees only its own store. Any other level adds no filter.
							switch (ws.operatorLogIn.getOperatorLevel()) {
								case 1:
									query += "AND n0_company_id <> 0 AND n0_logo_id = 0 AND n0_store_id = 0"; break;
								case 2:
									query += " AND n0_company_id = " + ws.operatorLogIn.getCompany()  + " AND n0_logo_id <> 0 AND n0_store_id = 0"; break;
								case 3:
									query += " AND n0_company_id = " + ws.operatorLogIn.getCompany() + " AND n0_logo_id = " + ws.operatorLogIn.getLogo() + " AND (n0_store_id > 0 OR n0_store_id IS null)"; break;
								case 4:
									query += " AND n0_company_id = " + ws.operatorLogIn.getCompany() + " AND n0_logo_id = " + ws.operatorLogIn.getLogo() + " AND n0_store_id = " + ws.operatorLogIn.getStore() + " ";	break;
							}

							ws.operatorMnt.showOperator(query, true, ws);
							break;
						case "devices":
							query = DeviceId.query_like;
							query = query.replaceAll("NNNN", quoteLiteral(ws.jsonFactory.getVal()) );
							query = query.replaceAll("BBBB",  ""+ws.operatorLogIn.getLogo());
							ws.devicesMnt.showDevices(query, true,ws);
							break;
						case "stores":
							// The operator's store id is appended to the template before the
							// search text is substituted; the logos search does the same with the
							// logo id.
							query = Store.query_like + ws.operatorLogIn.getStore();
							query = query.replaceAll("NNNN", quoteLiteral(ws.jsonFactory.getVal()) );
							ws.storesMnt.showStores(query, true,ws);
							break;
						case "logos":
							query = Logo.query_like + ws.operatorLogIn.getLogo() ;
							query = query.replaceAll("NNNN", quoteLiteral(ws.jsonFactory.getVal()));
							ws.logosMnt.showLogos(query, true,ws);
							break;
						case "f_group":
							query = TmpData.query_func_group_like;
							query = query.replaceAll("NNNN", quoteLiteral(ws.jsonFactory.getVal()) );
							query = query.replaceAll("LLLL",  ws.operatorLogIn.theUser.lang); 

							// Uses the same four levels as the users search, except that level 3
							// keeps only records with store id 0.
							switch (ws.operatorLogIn.getOperatorLevel()) {
								case 1:
									query += "and  n0_company_id <> 0 AND n0_logo_id = 0 AND n0_store_id = 0 "; break;
								case 2:
									query += "and  n0_company_id = " + ws.operatorLogIn.getCompany() + " AND " +
											 "n0_logo_id <> 0 AND n0_store_id = 0 "; break;
								case 3:
									query += "and  n0_company_id = " + ws.operatorLogIn.getCompany() + " AND " +
											 "n0_logo_id = " + ws.operatorLogIn.getLogo() + " AND n0_store_id = 0 "; break;
								case 4:
									query += "and  n0_company_id = " + ws.operatorLogIn.getCompany() + " AND "+ "n0_logo_id = " + ws.operatorLogIn.getLogo() +
											"" + " AND " + "n0_store_id = " + ws.operatorLogIn.getStore() + " ";	break;
							}
							
							ws.functionGroupMnt.showFunctionGroups(query, true,ws);
							break;

						case "item":
						case "weights":

							srch = ws.jsonFactory.getParmsString("Datum");
							// Item and weight searches share this path: when isNumeric.check
							// accepts the text the code template is used, otherwise the
							// description template.
							if (ws.isNumeric.check(srch))
								query = BarcodePrice.querybyCode;
							else
								query = BarcodePrice.querybyDescr;
							// Empty text shows the item list without a query and then stops at the
							// next test. Text of one or two characters does nothing, so a search
							// needs at least three: "ab" returns, "abc" runs the query.
							if (srch.length() == 0) ws.itemMnt.showItems("" , false,ws);
							if (srch.length() < 3) break;
							query = query.replaceAll("DDDD", quoteLiteral(srch));

							query = query.replaceAll("SSSS",  ""+ws.operatorLogIn.getStore());
							ws.itemMnt.showItems(query, true,ws);
							break;
						case "companies":
							query = Company.query_like;
							query = query.replaceAll("NNNN", quoteLiteral(ws.jsonFactory.getVal()) );
							ws.companiesMnt.showCompanies(query, true,ws);
							break;
					}
					break;
	
			// The GUI sends a 1-based row number, which becomes the 0-based index maintAction
			// uses; for example "3" gives 2. Text that does not parse ends the command with the
			// dialog still open.
			case "$MAINT_SELECT$":
				 int index;
				try {
					index = Integer.parseInt(ws.jsonFactory.getVal()) - 1;
				}
				catch (Exception ex) {return null;}
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				maintAction(index, ws);
				break;

			case "$ADD_RECORD_CUSTOMER$":
				int custIndex;
				try {
					custIndex = Integer.parseInt(ws.jsonFactory.getVal()) - 1;
				}
				catch (Exception ex) {return null;}
				// The action type is set before maintAction resolves the row's action through
				// gS.promptAction.
				ws.gS.setActionType("INVOICE");
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				maintAction(custIndex, ws);
				break;

			// The action button of the paid-in/out accounts and of the items of a receipt to refund
			// (a list of several rows, "1,3"): each row chosen as if selected.
			case "$ADD_RECORD_PAIDINOUT$":
			case "$REFUND_ITEM$":
				int[] rows;
				try {
					// For example "1, 3" gives rows 0 and 2. One element that does not parse
					// aborts the whole list before the dialog is closed or any row is handled.
					rows = Arrays.stream(ws.jsonFactory.getVal().split(",")).mapToInt(r -> Integer.parseInt(r.trim()) - 1).toArray();
				}
				catch (Exception ex) {return null;}
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				for (int row : rows)
					maintAction(row, ws);
				break;
		}

		return null;
	}
	
	// quotes are doubled so the value stays a SQL literal
	private static String quoteLiteral(String value) {
		return Matcher.quoteReplacement(value.replace("'", "''"));
	}

	/**
	 * Resolves the 0-based row to an "entity.ACTION" string through gS.promptAction and runs that
	 * action; a null action raises SAM error 0012. Inquiry and barcode actions end silently. Any
	 * action not listed falls to the end, which shows an "Unhandled Action" dialog, waits for
	 * input and closes it.
	 */
	private  void maintAction(int val, Sam_2 ws) {
		String action = ws.gS.promptAction(val, ws);
		if (action == null) {
			ws.errorManager.exec("SAM","0012", ws);
			return;
		}

		MainElvis.logger.info("Data Maintenance ACTION is " + action + " for index " + val);
	
	
			switch (action) {
			case "barcodes.UPDATE": return;
			case "barcodes.ADD_DEL_REPLACE": return;
			case "barcodes.INQUIRY" : return;
			case "tender.INQUIRY" : return;
			case "companies.INQUIRY" : return;
			case "logos.INQUIRY" : return;
			case "users.INQUIRY" : return;
			case "stores.INQUIRY" : return;
			case "f_groups.INQUIRY" : return;
			case "itemgroup.INQUIRY" : return;
			case "basket.INQUIRY" : return;
			case "promos.INQUIRY" : return;
			case "storegroup.INQUIRY" : return;

			case "item.ADD_DEL_REPLACE": ws.itemMnt.presentMask(true, val, ws); return;

			// UPDATE and ADD_DEL_REPLACE both open the mask filled from the selected row, calling
			// presentMask with true.
			case "logo.UPDATE":
			case "logo.ADD_DEL_REPLACE": ws.logosMnt.presentMask(true, val, ws); return;
			case "logo.DELETE": ws.logosMnt.deleteLogo(true, val, ws); return;

			case "company.UPDATE":
			case "company.ADD_DEL_REPLACE": ws.companiesMnt.presentMask(true, val, ws); return;
			case "company.DELETE": ws.companiesMnt.deleteCompany(true, val, ws); return;

			case "store.UPDATE":
			case "store.ADD_DEL_REPLACE": ws.storesMnt.presentMask(true, val, ws); return;
			case "store.DELETE": ws.storesMnt.deleteStore(true, val, ws); return;

			case "users.UPDATE":
			case "users.ADD_DEL_REPLACE": ws.operatorMnt.presentMask(true, val, ws); return;

			case "storegroup.UPDATE":
			case "storegroup.ADD_DEL_REPLACE": ws.storeGroupMnt.presentMask(true, val, ws); return;

			case "f_group.UPDATE":
			case "f_group.ADD_DEL_REPLACE": ws.functionGroupMnt.presentMask(true, val, ws); return;

			case "device.UPDATE":
			case "device.ADD_DEL_REPLACE": ws.devicesMnt.presentMask(true, val, ws); return;

			case "tenderConstraints.ADD_DEL_REPLACE": ws.tenderConstraints.presentMask(true, val, ws); return;
			case "tenderConstraints.DELETE": ws.tenderConstraints.deleteTender(true, val, ws); return;

			case "script.SELECT": ws.script.load(val); return;
			
			case "refund.SELECT" : 
				MainElvis.logger.info("Refund item ID = " + val);
				ws.returnItem.returnItemById(val,ws);
				return;
				
			case "velcodes.SELECT": 
				// A row with no velocity code returns without closing the dialog; otherwise the
				// code is sold first and the dialog closed after.
				VelocityCode	selectedVelCode = ws.askVelocityCode.getDeptFromIndex(val);
				if (selectedVelCode == null) return;
				selectedVelCode.sell(ws);
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				return;
				
				case "sellDept.SELECT": 
					// Guards against a missing department list or an out-of-range row. The
					// department id gets a D prefix and is fed back through execHtmlCommand as a
					// SAM LOOKUP message, so it takes the same path as any other lookup.
					if (ws.askDept.ed == null || val < 0 || val >= ws.askDept.ed.length) return;
					String szDeptId = "D" + ws.askDept.getDeptIdFromIndex(val);
					try {
					ws.execHtmlCommand(new json.JsonMessage("SAM","SAM","LOOKUP",null,szDeptId,null,null, 0, null).toString());
					} catch (RemoteException ex) {return;}
					return;
				
				case "paidinout.SELECT": 
					ws.paidInOut.sellItem(val, ws);
					MainElvis.logger.info("Voucher conversion debug item cnt:" 	+ ws.T_Manager.getItemCount()  + " Xact type " + ws.T_Manager.get_xact_type());
					// When the sale leaves the transaction with no items and its type is not 13,
					// the transaction is reset.
					if (ws.T_Manager.getItemCount() == 0 && ws.T_Manager.get_xact_type() != 13) {
						try {
						ws.T_Manager.resetAll(false,true);
						} catch (RemoteException ex) {return;}
						 
					}
				
					return;
				case "void.ITEM": 
					val++;
					JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new jwebsocket.ParmVal("Id", val));
					ws.jsonFactory.sendJson("GUI", "VOID_PLU", parm, null, null, 0,ws);
					
					boolean lnkItemPresent = ws.T_Manager.checkLinkedCode(val);
					ws.T_Manager.voidItem(val);
					
					if (lnkItemPresent) {
						parm = ws.jsonFactory.BuildParms(new jwebsocket.ParmVal("Id", "" + (val + 1)));
						ws.jsonFactory.sendJson("GUI", "VOID_PLU", parm, null, null, 0,ws);
						ws.T_Manager.voidItem((val + 1));
					}
					return;

			case "customer.SPLITPAY":
				// Without a split payment id, an info dialog opens and the selection ends here.
				if ((ws.T_Manager.getSplitPaymentId(ws)) == null) {
					new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
							new InfoDialog(ws.lh.getMsg(50343,0), "default.png",
									"", ws.lh.getMsg(50344,0), ws.lh.getMsg(50345,0), ws.lh.getMsg(28,0),
									"INFO_DIALOG_CLOSE"),ws);
					return;
				}
				// falls through to the invoice customer selection
			case "customer.INVOICE":
			case "customer.VATEXEMPT":
				// Only an index inside custArray that also passes isInvoiceableCustomer becomes
				// customer4Invoice before the document type is asked. An out-of-range index shows
				// a dialog, waits for input and closes it.
				int size = ws.custArray.length;
				if (val < size && val >= 0) {
					if (!isInvoiceableCustomer(ws.custArray[val], ws)) return;
					MainElvis.logger.info("Customer for invoice is valid " + (ws.custArray[val].loyalty != null ? ws.custArray[val].loyalty[0].sz_code : "" + ws.custArray[val].n0_id));
					ws.customer4Invoice = ws.custArray[val];
					getCustomerDocumentType(ws.customer4Invoice, val, action, ws);
					return;
				}
				MainElvis.logger.warning("Invalid customer selction: " + val + " Customer array size is " + size);
				ws.dialogMsg(ws.lh.getMsg(50040,0), ws.lh.getMsg(50041,0), null);
				ws.waitSync.execute("GENERIC_INPUT", false);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
				return;
			case "customer.SELECT":
				// invoicing and customer4Invoice are set before the invoiceability check, so a
				// customer that fails the check still remains stored in them.
				if (val < 0 || val >= ws.custArray.length) return;
				ws.invoicing=true;
				ws.customer4Invoice=ws.custArray[val];
				
				if (!isInvoiceableCustomer(ws.custArray[val],ws)) return;

				//Retrieve Customer delivery ID.
				int DeliveryId = BaseElvis.getDeliveryId(ws.customer4Invoice.addresses);
				if (DeliveryId != -1) {
					// invoice_cust holds the header lines: name, street, postal line, tax ids and
					// customer code. The postal line is the postal code with a space, then the
					// city, then the province in parentheses; for example 12345, X and Y give
					// "12345 X (Y)". A missing code or province leaves its part out.
					String cap = (ws.customer4Invoice.addresses[DeliveryId].sz_postal_code == null? "" : ws.customer4Invoice.addresses[DeliveryId].sz_postal_code + ' ');
					String citta = (ws.customer4Invoice.addresses[DeliveryId].sz_area_level_2);
					String provincia = (ws.customer4Invoice.addresses[DeliveryId].sz_area_level_3 == null? "" : " (" + ws.customer4Invoice.addresses[DeliveryId].sz_area_level_3 + ")");

					// A space is added only when there is a first name, so a company-style record
					// gives just the last name, or its company name when it has none.
					ws.invoice_cust[0] = (ws.customer4Invoice.sz_first_name == null || ws.customer4Invoice.sz_first_name.length() == 0 ? "" : ws.customer4Invoice.sz_first_name + " ") + (ws.customer4Invoice.sz_last_name != null ? ws.customer4Invoice.sz_last_name : ws.customer4Invoice.sz_company_name);
					ws.invoice_cust[1] = ws.customer4Invoice.addresses[DeliveryId].sz_route;
					ws.invoice_cust[2] = cap + citta + provincia;

					// At least one of tax code and VAT number is required; when both are present,
					// the line shows the VAT number first and then the tax code.
					if (ws.customer4Invoice.sz_tax_code == null && ws.customer4Invoice.sz_vat_number == null) {
						ws.dialogMsg(ws.lh.getMsg(50042,0), ws.lh.getMsg(50043,0), null);
						ws.waitSync.execute("GENERIC_INPUT", false);
						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
						return;
					}
					
					String s1;
					if (ws.customer4Invoice.sz_tax_code == null && ws.customer4Invoice.sz_vat_number != null){
						s1 = "P. IVA: " + ws.customer4Invoice.sz_vat_number;
					} else if (ws.customer4Invoice.sz_tax_code != null && ws.customer4Invoice.sz_vat_number == null){
						s1 =  "C.F.: " + ws.customer4Invoice.sz_tax_code;
					} else {
						s1 =  "P. IVA: " + ws.customer4Invoice.sz_vat_number + " - C.F.: " + ws.customer4Invoice.sz_tax_code;
					}
					
					ws.invoice_cust[3] = s1;
					
					
					// The customer code is the first loyalty card's code, or the numeric id when
					// there are no loyalty cards.
					if (ws.customer4Invoice.loyalty != null) {
						ws.invoice_cust[4] = ws.customer4Invoice.loyalty[0].sz_code;
					} else {
						ws.invoice_cust[4] =  "" + ws.customer4Invoice.n0_id;
					}
				}
				else {
					ws.dialogMsg(ws.lh.getMsg(50042,0), ws.lh.getMsg(51366,0), null);
					ws.waitSync.execute("GENERIC_INPUT", false);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
					return;
				}
				//ask for the transaction details
				if (ws.getDeviceType() != 25)
					ws.detailXact.promptForTransDetails(ws);
				else{
					// On device type 25 no transaction detail prompt is shown. The detail line is
					// built from the last name, or from the company name when the last name is
					// empty. The customer is then added to the transaction and marked for invoice
					// at once.
					if (ws.customer4Invoice.sz_last_name != null && ws.customer4Invoice.sz_last_name.length() >= 1)
						ws.customer4Invoice.detail = "RICHIESTA FATTURA PER : " + ws.customer4Invoice.sz_last_name;
					else{
						ws.customer4Invoice.detail = "RICHIESTA FATTURA PER : " + ws.customer4Invoice.sz_company_name;
					}
					ws.T_Manager.addCustomer(ws.customer4Invoice);
					ws.customerLookup.sendCustomerDetailToGUI(ws.customer4Invoice);
					ws.T_Manager.setInvoice(true);
				}
				return;
			case "vatex.SELECT": 
				// The exemption is stored before the customer search starts, and that search runs
				// only when doNotSearch is false.
				ws.vex.setVatExemption(val);
				CustomerSearch cs = new CustomerSearch(ws);
				cs.setVatExemptXact(true);
				if (!doNotSearch)
					cs.execute(null);
				doNotSearch=false;
				return;
			default:
			}

		ws.dialogMsg("Data Maintenance Center", "Unhandled Action " + action, null);
		ws.waitSync.execute("GENERIC_INPUT", false);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
	}
	
	/**
	 * Saves the target field id and opens a search dialog whose selection comes back as
	 * FEED_MAINT_FIELD, which setMaintField handles. ITEM searches use dialog type 4 and all
	 * others use type 2.
	 */
	void genericSearch(Sam_2 ws) {
		jsonParmsArray = ws.jsonFactory.getJnode().getNode("parms");
		jsonParms = ws.jsonFactory.getParmArrayList("InputData", jsonParmsArray);
		String toSearch = ws.jsonFactory.getParmsString("Search");
		fieldToSet = ws.jsonFactory.getParmsString("FieldId");
		MainElvis.logger.info("I should search for " + toSearch + " and set field "  +fieldToSet);
		if (toSearch.equalsIgnoreCase("ITEM")) {
			ws.sd.prompt(4, "GENERICMNT", ws.lh.getMsg(50228,0), "Code or Descr", "SELECT", "FEED_MAINT_FIELD", toSearch, ws);
		} else
			ws.sd.prompt(2, "GENERICMNT", ws.lh.getMsg(50228,0), "Code or Descr", "SELECT", "FEED_MAINT_FIELD", toSearch, ws);
	}

	
	/**
	 * Answers the search dialog opened by genericSearch: it closes the dialog and sends the chosen
	 * Id and Descr for the field id saved there.
	 */
	void setMaintField(Sam_2 ws) {

		String valueToSet=ws.jsonFactory.getParmsString("Id");
		String szDescr=ws.jsonFactory.getParmsString("Descr");

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
			new jwebsocket.ParmVal("FieldId", fieldToSet),
			new jwebsocket.ParmVal("FieldValue", valueToSet),
			new jwebsocket.ParmVal("OptionalDescr", szDescr));
			ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",  null, null, null, 0,ws);
			ws.jsonFactory.sendJson("GUI", "FEED_MAINT_FIELD", parm, null, null,0,ws);

	}
	
	/**
	 * Collects every missing datum into error_msg1, which starts as a single space; the customer
	 * is invoiceable only when nothing was added, so its length is still 1. On failure one dialog
	 * lists all the problems. Types 1, 3, 10 and 11 need first and last names of at least two
	 * characters. Types 8 and 9 need a company name. Types 2, 4, 6 and 7 need a company name and
	 * addresses. Any other type is rejected and raises an alert.
	 */
	public boolean isInvoiceableCustomer(Customer c,  Sam_2 ws) {
		String title = ws.lh.getMsg(50169,0);
		String error_msg = ws.lh.getMsg(50170,0);
		String error_msg1 = " ";
		
		// Check default data if company or private.
		switch (c.n0_customer_type_id) {
		case 1:
		case 3:
			if (c.sz_first_name == null || c.sz_first_name.length() < 2) error_msg1 = ws.lh.getMsg(50171,0) + " " + c.sz_first_name + "<BR>";
			if (c.sz_last_name == null || c.sz_last_name.length() < 2) error_msg1 += " " + ws.lh.getMsg(50172,0) + "<BR>";
			break;
		
		case 8:
		case 9:
			if (c.sz_company_name == null || c.sz_company_name.length() < 2) error_msg1 += " " + ws.lh.getMsg(51842,0) + "<BR>";
			break;

		case 2:
		case 4:
		case 6:
		case 7:
			if (c.addresses == null) {error_msg1 += " " + ws.lh.getMsg(51841,0) + "<BR>";
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),1,"CUSTOMER","Missing addresses data for customer type " + c.n0_customer_type_id + " - customer ID " + c.n0_id, 255,"SAM", ws);
			}
			if (c.sz_company_name == null || c.sz_company_name.length() < 2) error_msg1 += " " + ws.lh.getMsg(51842,0) + "<BR>";
			break;		
			
		case 10:
		case 11:
			if (c.sz_first_name == null || c.sz_first_name.length() < 2) error_msg1 = ws.lh.getMsg(50171,0) + " " + c.sz_first_name + "<BR>";
			if (c.sz_last_name == null || c.sz_last_name.length() < 2) error_msg1 += " " + ws.lh.getMsg(50172,0) + "<BR>";
			break;
		default:
			error_msg1 += " " + "Tipo Cliente non supportato" + "<BR>";
			MainElvis.logger.severe("Unsupported customer type " + c.n0_customer_type_id + " found for customer ID " + c.n0_id);
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),1,"CUSTOMER","Unsupported customer type " + c.n0_customer_type_id + " found for customer ID " + c.n0_id, 255,"SAM", ws);
		}
		
		// Check for an Addresses on customer file
		if (c.addresses == null) {
			// Every type also needs a delivery address. For country code ITA its postal code must
			// have exactly five characters, and for every country the street must have at least
			// four; for example "Via" fails.
			error_msg1 += " " + ws.lh.getMsg(51841,0) + "<BR>";
		} else {
			int deliveryId = BaseElvis.getDeliveryId(c.addresses);
			
			if (deliveryId == -1){
				error_msg1 += " " + ws.lh.getMsg(51844,0) + "<BR>";
			} else {
				if ("ITA".equalsIgnoreCase(c.sz_country_code)){
					if (c.addresses[deliveryId].sz_postal_code == null || c.addresses[deliveryId].sz_postal_code.length() != 5) { 
						error_msg1 += " " + ws.lh.getMsg(50174,0) + " " + c.addresses[deliveryId].sz_postal_code + " " + ws.lh.getMsg(50175,0) + "<BR>";
					}
				}
				if (c.addresses[deliveryId].sz_route == null || c.addresses[deliveryId].sz_route.length() < 4){
					error_msg1 += " " + ws.lh.getMsg(50177,0) + " "+ c.addresses[deliveryId].sz_route + " " + ws.lh.getMsg(50175,0) + "<BR>";
				}
			}
		}
		
		// Make the result
		if (error_msg1.length() > 1) {
			MainElvis.logger.severe("Customer is not invoiceable because " + error_msg + " " + error_msg1);
			ws.dialogMsg(title, error_msg + " " + error_msg1,"stop.png");
			return false;
		} else {
			return true;
		}
	}
	
	
		
	
	/**
	 * Runs the invoicing choices for a selected customer: blocking checks, document type, exporter
	 * regime, VAT exemption, and PA codes, then sets the document type on T_Manager. The four
	 * opening checks run before anything is set on the transaction. Each one that fails shows a
	 * dialog, waits for input and closes it.
	 */
	public void getCustomerDocumentType(Customer cust, int val, String action,  Sam_2 ws) {
		ArrayList<FunctionDialogItem> items = new ArrayList<FunctionDialogItem>();
		String  pIvaWithoutChar="";
		String jsonMessage;
		int deliveryId = getDeliveryId(cust.addresses);
		int _documentTypeID;
	
		if (cust.bl_exporter && (cust.sz_sdi_code == null || cust.sz_sdi_code.isEmpty())){
			ws.dialogMsg(ws.lh.getMsg(50042, 0), "Attenzione CODICE SDI non presente", null);
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
			return;
		}
		
		if (cust.bl_is_pa && (cust.sz_cuu_code == null || cust.sz_cuu_code.isEmpty())){
			ws.dialogMsg(ws.lh.getMsg(50042, 0), "Attenzione CODICE CUU non presente", null);
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
			return;
		}
	
		// Once item lines exist, three kinds of customer are refused: exporters with a custom VAT
		// id, customers outside the EU according to isEUCustomer, and any customer with a custom
		// VAT id.
		if ( (cust.bl_exporter && cust.n0_custom_vat_id != 0 && ws.T_Manager.getItemLines() != 0) ||
				(!isEUCustomer(cust.sz_country_code, ws) && ws.T_Manager.getItemLines() != 0) ||
						 (cust.n0_custom_vat_id != 0 && ws.T_Manager.getItemLines() != 0) ) {
			 ws.dialogMsg(ws.lh.getMsg(50042, 0), "cliente con esenzioni IVA non selezionabile a scontrino iniziato", null);
			 ws.waitSync.execute("GENERIC_INPUT", false);
			 ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
			 return;
		}
		
		if (cust.bl_is_vat_group && (cust.sz_tax_code == null || cust.sz_tax_code.length() == 0)){
			 ws.dialogMsg(ws.lh.getMsg(50042, 0), "Compilare Codice Fiscale del Cliente, appartiene a Gruppo Iva", null);
			 ws.waitSync.execute("GENERIC_INPUT", false);
			 ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
			 return;
		}
		
		
		// The document types offered are 1 immediate invoice, 2 DDT and 3 DDT without amounts; the
		// same array goes into both Tenders and Items.
		items.clear();
		items.add(new FunctionDialogItem(1, "FATTURA IMMEDIATA", 0));
		items.add(new FunctionDialogItem(2, "DDT", 0));
		items.add(new FunctionDialogItem(3, "DDT SENZA IMPORTI", 0));
	
		JsonArrayNodeBuilder documentType = ws.jsonFactory.BuildParmsArray(items.toArray(), MainElvis.logger);
		
		JsonObjectNodeBuilder jsonMessageParms = ws.jsonFactory.BuildParms(
			new ParmVal("Title", "Tipo Documento"),
			new ParmVal("Info1", " "),
			new ParmVal("Info2", " "),
			new ParmVal("Button", ws.lh.getMsg(28,0)),
			new ParmVal("Type", "list"),
			new ParmVal("Callback", "ID_SELECTED"),
			new ParmVal("Tenders", documentType),
			new ParmVal("Items", documentType)
		);
		jsonMessage = ws.jsonFactory.Build("SAM", "GUI", "FUNCTION_DIALOG_OPEN", " ", " ", 0, jsonMessageParms);
		
		// -1 means no choice was made and ends the method at the check below.
		_documentTypeID = -1;
		
		// Device type 28 shows no dialog; the transaction type picks the document instead. Type
		// 1000 gives DDT (2), and 1001 or 1002 give an immediate invoice (1). Type 1003, or any
		// other type, leaves -1. After 1003 has set split payment for split payment customers, the
		// method returns at the check below.
		if (ws.getDeviceType() == 28){
			switch(ws.T_Manager.get_xact_type()){
				case 1000:
					_documentTypeID = 2;
				break;
				
				case 1001:
					_documentTypeID = 1;
					break;
					
				case 1002:
					_documentTypeID = 1;
					break;
					
				case 1003 :
					if (cust.isSplitPaymentCustomer())
						ws.T_Manager.setXctWithSplitPayment(true);
					break;
			}
		}
		else{
			try{
				ws.sendMessageJs(jsonMessage);
			}
			catch(IOException e){
				MainElvis.logger.logException(e);
			}
			// wait customer's selection
			_documentTypeID = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED", true));
			ws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0,ws);
		}
	
		if (_documentTypeID == -1)
		{
	
			if (ws.getDeviceType() == 28 && ws.T_Manager.get_xact_type() == 1003){
				MainElvis.logger.info("====>>>> Performing xact type 1003 from API");
			}
			else {
				MainElvis.logger.info("User has aborted customer document type selection");
			}
			return;
		}
		
	
		// EXPORTER ONLY
		if (cust.bl_exporter) {
			// Exporters then choose a fiscal regime: 1 letter of intent or 2 invoice with VAT. On
			// device 28 the customer's stored _vatRegimeId is used instead of a dialog. Any id
			// outside 1 to 2 ends the method, with an API_ERROR on device 28.
			items.clear();
			items.add(new FunctionDialogItem(1, "Lettera d'intento", 0));
			items.add(new FunctionDialogItem(2, "Fattura con IVA", 0));
			documentType = ws.jsonFactory.BuildParmsArray(items.toArray(), MainElvis.logger);
			jsonMessageParms = ws.jsonFactory.BuildParms(
				new ParmVal("Title", "Regime Fiscale"),
				new ParmVal("Info1", " "),
				new ParmVal("Info2", " "),
				new ParmVal("Button", ws.lh.getMsg(28,0)),
				new ParmVal("Type", "list"),
				new ParmVal("Callback", "ID_SELECTED"),
				new ParmVal("Tenders", documentType),
				new ParmVal("Items", documentType)
				);
			jsonMessage = ws.jsonFactory.Build("SAM", "GUI", "FUNCTION_DIALOG_OPEN", " ", " ", 0, jsonMessageParms);
			
			int id = -1;
			if (ws.getDeviceType() == 28) {
				id = cust._vatRegimeId;
			}
			else{
				try{
					ws.sendMessageJs(jsonMessage);
				}
				catch(IOException e) {
					MainElvis.logger.logException(e);
				}
				
				id = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED", true));
			}
			
			if (id < 1 || id > 2) {
				if (ws.getDeviceType() == 28) {
					MainElvis.logger.warning("Invalid VAT Regime Type for Exporter Customer.");
					ws.jsonFactory.sendJson("GUI", "API_ERROR",ws.jsonFactory.BuildParms(new ParmVal("reason", "Invalid VAT Regime Type for Exporter Customer.")), null, null, 0,ws);
				}
				else{
					MainElvis.logger.info("User has aborted regime fiscale type selection");
					ws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0,ws);
				}
				return;
			}
			// For a letter of intent, the intent date must pass dateIntIsOk before the transaction
			// is marked exporter. The exemption comes from the customer's custom VAT id. Without
			// one, device 28 is refused, and other devices open the exemption prompt with
			// doNotSearch set, so the following vatex.SELECT does not start a customer search.
			if (id == 1) {
				// Check the declaration of intent date
				if (!dateIntIsOk(cust.date_int, ws, cust)){
					ws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0,ws);
					return;
				}
				
				ws.T_Manager.setExporter(true);
				if (cust.n0_custom_vat_id != 0) {
						ws.vex.setVatExemptRate(getExVatPercentage(cust.n0_custom_vat_id, ws));
				        MainElvis.logger.info("Exporter Customer has VAT EXEMPTION " + cust.n0_custom_vat_id + " rate is " + ws.vex.getVatExemptRate() );
				        ws.vex.setVatCode(cust.n0_custom_vat_id);
				} else {
						if (ws.getDeviceType() == 28) {
							MainElvis.logger.warning("Invalid custom VAT specified for Customer (n0_custom_vat_id = 0).");
							ws.jsonFactory.sendJson("GUI", "API_ERROR",ws.jsonFactory.BuildParms(new ParmVal("reason", "Invalid custom VAT specified for Customer.")), null, null, 0,ws);
							return;
						}
			        doNotSearch = true;
			        ws.vex.execute(true);
				}
				ws.T_Manager.setExpDocType(1);
			}
			// For an invoice with VAT, on devices other than 28 the custom VAT id is cleared on
			// the customer object, so the normal-customer exemption below does not apply.
			if (id == 2) {
				if(ws.getDeviceType() != 28)
					cust.n0_custom_vat_id=0;
				ws.T_Manager.setExpDocType(2);
			}
			
			ws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0,ws);
		}
		// END EXPORTER EXEMPTION
		
		// EXEMPTION FOR EXTRA EU CUSTOMER
		if (deliveryId != -1 && !isEUCustomer(cust.sz_country_code, ws)) {
			// Non-EU customers with a delivery address get the exemption from their custom VAT id,
			// or the exemption prompt with doNotSearch set when they have none.
			if (cust.n0_custom_vat_id != 0) {
					ws.T_Manager.setExemptCust(true);
					ws.vex.setVatExemptRate(getExVatPercentage(cust.n0_custom_vat_id, ws)); 
			        MainElvis.logger.info("Extra UE Customer has VAT EXEMPTION " + cust.n0_custom_vat_id + " rate is " + ws.vex.getVatExemptRate() );
			        ws.vex.setVatCode(cust.n0_custom_vat_id); 
			} else {
		        doNotSearch = true;
		        ws.vex.execute(true);
			}			
		}
		// Normal customer
		if ((cust.n0_custom_vat_id != 0) && !ws.T_Manager.isExporter() ) {
			
				// Applies to any customer with a custom VAT id, unless T_Manager reports an
				// exporter transaction, which the letter-of-intent path sets.
				ws.T_Manager.setExemptCust(true);  
				ws.vex.setVatExemptRate(getExVatPercentage(cust.n0_custom_vat_id, ws)); 
		        ws.vex.setVatCode(cust.n0_custom_vat_id);  
		        MainElvis.logger.info("Normal Customer has VAT EXEMPTION " + cust.n0_custom_vat_id + " rate is " + ws.vex.getVatExemptRate() );
		}

		// PA CUSTOMER
		if (cust.bl_is_pa){
			// These customers mark split payment when isSplitPaymentCustomer holds, and copy their
			// CIG and CUP codes onto the transaction.
			MainElvis.logger.info("** Processing PA CUSTOMER **");
			
			if (cust.isSplitPaymentCustomer())
				ws.T_Manager.setXctWithSplitPayment(true);
			// Loading CIG and CUP codes
			ws.T_Manager.setCig_code(cust.sz_cig_code);
			ws.T_Manager.setCup_code(cust.sz_cup_code);
		}
	
		MainElvis.logger.info("##_documentTypeID: " + _documentTypeID);
		
		if (_documentTypeID == 1)  //Fattura immediata
		{
			// For an immediate invoice, the invoice data is set and XACTINFO shows a message with
			// the callback CMD_VOID_INVOICE before document type 1 is recorded.
			ws.detailXact.setInvoiceData(val, action, ws);
			ws.T_Manager.setInvoice(true);
			JsonObjectNodeBuilder respParms = ws.jsonFactory.BuildParms(
					new ParmVal("Val", ws.lh.getMsg(51865,0)),
					new ParmVal("Callback", "CMD_VOID_INVOICE")
			);
			ws.jsonFactory.sendJson("GUI", "XACTINFO",  respParms, null, null, 0,ws);
			ws.T_Manager.setDocType(1);
		}
		else {
			// For a DDT (types 2 and 3), the fiscal id is the tax code when isCfValid accepts it.
			// It is then replaced by the VAT number when isPivaValid accepts that, so a valid VAT
			// number wins. A leading two-letter prefix is dropped from the VAT number first; for
			// example IT followed by eleven digits leaves the eleven digits.
			if (cust.sz_tax_code != null && ws.isCfValid(cust.sz_tax_code))
				ws.nsf.set_ddt_Cf_iva(cust.sz_tax_code);
			if (cust.sz_vat_number != null){
				pIvaWithoutChar = cust.sz_vat_number.length() >= 2 && cust.sz_vat_number.substring(0,2).matches("^[a-zA-Z]*$")? cust.sz_vat_number.substring(2,cust.sz_vat_number.length()) : cust.sz_vat_number;
				if (ws.isPivaValid(pIvaWithoutChar))
					ws.nsf.set_ddt_Cf_iva(pIvaWithoutChar);
			}
			
			MainElvis.logger.info("ws.nsf.ddt_Cf_iva: " + ws.nsf.get_ddt_Cf_iva());
			
			JsonObjectNodeBuilder respParms = ws.jsonFactory.BuildParms(
					new ParmVal("Val", "DDT RICHIESTO"),
					new ParmVal("Callback", "CMD_VOID_INVOICE")
			);
			ws.jsonFactory.sendJson("GUI", "XACTINFO",  respParms, null, null, 0,ws);
			// Only type 3 also marks the DDT as without amounts; types 2 and 3 both record
			// document type 2.
			if (_documentTypeID == 3)
				ws.T_Manager.setDdtWithoutAmounts(true);
			ws.T_Manager.setDocType(2);
		} // END DDT
			
	}
	
	/**
	 * Asks yes or no whether to replace an existing CIG code (cigCode true) or CUP code. Device 28
	 * never asks and returns false. Any answer other than YES, ignoring case, counts as no.
	 */
	public boolean overWriteCode(String code, boolean cigCode, Sam_2 ws) {
		if (ws.getDeviceType() == 28) {
			BaseElvis.logger.warning("Skipping CODE overwrite on API Device!");
			return false;
		}
		JsonObjectNodeBuilder parm1 = ws.jsonFactory.BuildParms(
				new ParmVal("Title", (cigCode == true ? "CODICE CIG" : "CODICE CUP") ),
				 new ParmVal("Question", ("Vuoi sovrascrivere il codice: " + code + " ?") ),
				new jwebsocket.ParmVal("YesLabel", ws.lh.getMsg(299,0)),
				new jwebsocket.ParmVal("NoLabel", ws.lh.getMsg(298,0)));
		ws.jsonFactory.sendJson("GUI", "YES_OR_NO",  parm1, null, null, 0,ws);
		String answer=ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
		SamMain.logger.info("Answer is: " + answer); 
	 	ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG",null,null,null,0,ws);
	 	if ("YES".equalsIgnoreCase(answer))
	 		return true;
	 	else
	 		return false;
	}
	
	/**
	 * Accepts the declaration of intent date when it parses and, for exporters, is not later than
	 * today. Both dates are cut to whole days through f1 first, so a date equal to today passes. A
	 * null date returns false without a dialog; an unparsable or later date shows a dialog and
	 * returns false.
	 */
	public Boolean dateIntIsOk(String intDate, Sam_2 ws, Customer cust) {
		Date custDateInt = null;
		Date date = new Date();
		try {
			date = f1.parse(f1.format(date));
		} catch (ParseException e2) {
			e2.printStackTrace();
		}
		// strip the ISO "T" separator and the ".000Z" suffix
		if (intDate != null) {

			// Text of the form yyyy-MM-ddTHH:mm:ss.000Z becomes yyyy-MM-dd HH:mm:ss before it is
			// handed to sellItem.parseDate.
			intDate = intDate.replace("T", " ");
			intDate = intDate.replace(".000Z", "");
			try {
				custDateInt = ws.sellItem.parseDate(intDate);
				custDateInt = f1.parse(f1.format(custDateInt));
			} catch (ParseException e1) {
				MainElvis.logger.info("Invalid date format " + custDateInt);

				custDateInt = null;
			}
			
			if (custDateInt != null && (!cust.bl_exporter || !custDateInt.after(date))) {
				// the date is not later than today
				MainElvis.logger.info("Data lettera d'intento - date_int: " + custDateInt + " today is: " + date);
				MainElvis.logger.info("difference is: " + custDateInt.after(date));
				return true;
			} else {
				MainElvis.logger.info("date_int NOT VALID: " + custDateInt + " today is: " + date);
				ws.dialogMsg(ws.lh.getMsg(50042,0), "Attenzione Data intento non valida", null);
				ws.waitSync.execute("GENERIC_INPUT", false);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
				return false;
			}
		}
		return false;
	}
	
	
	/**
	 * Reads the VAT percentage of a rate id with a query through SendYB code 1002 and parses the
	 * reply as an int; for example a reply of 22 gives 22. A reply that isQueryResultOk rejects
	 * gives 0.
	 */
	public int getExVatPercentage(int n0_id, Sam_2 ws) {
		int result;
		String r;
		String sql = "select n0_vat_percentage from elvispos.vat_tax_rates where n0_id = " + n0_id;
		BaseElvis.logger.info("QRY:" + sql);
		r = SendYB.execute(1002, sql, ws);
		BaseElvis.logger.info("RES:" + r);
		if (BaseElvis.isQueryResultOk(r)) {
			result = Integer.parseInt(r);
		} else {
			result = 0;
		}
		
		return result;
	}
	
	/**
	 * Returns the index of the first address whose type is 1, or -1 for a null array or when no
	 * address has that type; for example types 2, 1, 1 give 1.
	 */
	public int getDeliveryId(Addresses[] add) {
		if (add == null)
			return -1;
	    int result = -1;
	    
	    if (add != null) {
	        for (int i = 0; i < add.length; i++) {
	            if (add[i].n0_address_type == 1) { // 1: delivery address
	                result =  i;
	                break;
	            }
	        }
	    } else {
	        result =  -1;  // no addresses
	    }
	    return result; 
	}
	
	
	/**
	 * Asks geo.country whether the given country code is in the EU. Only a reply of t, ignoring
	 * case, counts as true; any other reply gives false.
	 */
	public boolean isEUCustomer(String istat, Sam_2 ws) {
		boolean result;
		String r;
		// quotes are doubled so the value stays a SQL literal
		String safeIstat = istat == null ? null : istat.replace("'", "''");
		
		String query = "SELECT bl_is_eu FROM geo.country WHERE sz_istat_code = '" + safeIstat + "'";
		BaseElvis.logger.info("QRY:" + query);
		r = SendYB.execute(1002, query, ws);
		BaseElvis.logger.info("RES:" + r);
		if (r.equalsIgnoreCase("t"))
			result = true;
		else {
				result = false;
		}
		return result;
	}
}
