/*
 * Asks the cashier for a numeric transaction barcode, splits it into store, terminal, transaction
 * number and date, and checks with two queries that the sale exists and has no invoice yet. If
 * both checks pass, it opens a search dialog and resumes that transaction so it can be invoiced or
 * journaled. The xactDetails field carries the transaction through these steps. It is first filled
 * from the barcode, then replaced by the first query row, and exec may overwrite it from JSON
 * parameters. setInvoiceData fills the ws.invoice_cust rows from the selected customer, one row
 * per invoice header line.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import com.google.gson.JsonSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.rmi.RemoteException;

import jwebsocket.ParmVal;

import peldeTra.XactDetails;

public class DetailXact implements MsgConstants {

	/**
	 * The current transaction's store, pos, xact, date and opid, read by exec; isTransInvoiceable
	 * replaces this object with the first row returned by its query.
	 */
	XactDetails			xactDetails			= new XactDetails();
	XactDetails[]		xactDetailsArray;
	/**
	 * Set only in promptForTransDetails, so isTransInvoiceable must be reached through it or this
	 * reference is still null.
	 */
	Sam_2				Gws;

	public void promptForTransDetails(Sam_2 ws) {
		Gws = ws;
		// Numeric input of 1 to 19 digits; the reply comes back through the GENERIC_INPUT wait
		// below.
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(50046, 0)),
				new ParmVal("Image", "invoice.png"), new ParmVal("Label", ws.lh.getMsg(50141, 0)),
				new ParmVal("Type", "NUMERIC"), new ParmVal("Mask", "0"), new ParmVal("Minlen", "1"), new ParmVal("Maxlen", "19"), new ParmVal("Default", ""), new ParmVal("Callbackconfirm", "CALLBACK"));
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
		SamMain.logger.info("Receive price from GUI sending GET_INPUT : " + parm);
		// Blocks until the GUI answers; the input dialog is closed before the reply is checked,
		// whatever it holds.
		String tmp = ws.waitSync.execute("GENERIC_INPUT", true);

		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

		// "-1" is the cancel reply and ends the flow without any message.
		if (tmp.equalsIgnoreCase("-1")) {
			return;
		}

		// Anything shorter than 16 characters cannot hold the fields loadXactDetails cuts; the
		// error dialog is held open until the GUI acknowledges it, then closed.
		if (tmp.length() < 16) {
			ws.dialogMsg(ws.lh.getMsg(50341, 0), ws.lh.getMsg(50342, 0), "notfound.png");
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			return;
		}
		loadXactDetails(tmp);
		if (isTransInvoiceable(ws)) {
			exec(false, true, ws);
		}
		return;
	}

	private void loadXactDetails(String xactBarcode) {
		// Character 0 is skipped. In both layouts store is characters 1-3 and pos is 4-7. A
		// 19-character code has a 5-digit xact (8-12) and date at 13-16. Any other length of 16 or
		// more uses a 4-digit xact (8-11) and date at 12-15, ignoring any trailing characters.
		xactDetails.store = xactBarcode.substring(1, 4);
		xactDetails.pos = xactBarcode.substring(4, 8);
		if (xactBarcode.length() == 19) {
			xactDetails.xact = xactBarcode.substring(8, 13);
			xactDetails.date = xactBarcode.substring(13, 17);
		} else {
			xactDetails.xact = xactBarcode.substring(8, 12);
			xactDetails.date = xactBarcode.substring(12, 16);
		}
		SamMain.logger.info("Trans details are: S" + xactDetails.store + " T" + xactDetails.pos + " X" + xactDetails.xact + " D" + xactDetails.date);
		return;
	}

	private boolean isTransInvoiceable(Sam_2 ws) {

		// Looks for today's sale from 01:00 on, type 0 or 26, neither suspended nor voided,
		// matching the barcode's store, pos and xact. The values are pasted unquoted into the
		// text, so they must be numeric.
		String query = " select " + " n0_operator_no as opid, " + " n0_xact_no as xact, " + " n0_terminal_no as pos, " + " n0_unique_str_no as store, " + " dt_time_stamp_st as date " + " from " + "   rdb_log as header "
				+ " where   " + "dt_time_stamp_st >= now()::date + interval '1h' and " + "	(header.n0_trans_type = 0 or header.n0_trans_type = 26) and " + "	header.bl_suspended = 0 and "
				+ "	header.bl_voided = 0  " + "  and " + "	header.n0_unique_str_no = " + xactDetails.store + " and " + "	header.n0_terminal_no   = " + xactDetails.pos + " and "
				+ "	header.n0_xact_no       = " + xactDetails.xact + " LIMIT 1 ";
		MainElvis.logger.info("Executing :" + query);
		// The same 999/"5" call is sent before each of the two queries in this method.
		SendYB.execute(999, "5", Gws);
		String result = SendYB.execute(1008, query, Gws);
		MainElvis.logger.info("Result :" + result);
		try {
			// An empty or failed result and a JSON decode error both show the same "not found"
			// dialog and return false.
			if (!BaseElvis.isQueryResultOk(result)) {
				MainElvis.logger.warning("No transaction found");
				Gws.dialogMsg(ws.lh.getMsg(50046, 0), ws.lh.getMsg(50047, 0), null);
				return false;
			}
			// The reply is a JSON array; only its first element is used, thanks to LIMIT 1.
			xactDetailsArray = BaseElvis.gson.fromJson(result, XactDetails[].class);
		} catch (JsonSyntaxException je) {
			MainElvis.logger.warning("Error decoding Json");
			Gws.dialogMsg(ws.lh.getMsg(50046, 0), ws.lh.getMsg(50047, 0), null);
			return false;
		}
		//array with only one element
		xactDetails = xactDetailsArray[0];

		// Counts invoice records for the exact transaction, using opid and the timestamp taken
		// from the first query's row rather than from the barcode.
		query = "	SELECT COUNT(*) FROM rdb_log_invoice " + "  WHERE " + "     n0_operator_no   = " + xactDetails.opid + "  and " + "     n0_xact_no       = " + xactDetails.xact + "  and "
				+ "     n0_terminal_no   = " + xactDetails.pos + "   and " + "     n0_store_id      = " + xactDetails.store + " and " + "     dt_time_stamp    = '" + xactDetails.date + "'";

		MainElvis.logger.info("Executing: " + query);
		SendYB.execute(999, "5", Gws);
		result = SendYB.execute(1009, query, Gws);
		MainElvis.logger.info("Result: " + result);

		if (!BaseElvis.isQueryResultOk(result)) {
			Gws.dialogMsg(ws.lh.getMsg(50046, 0), ws.lh.getMsg(50048, 0), null);
			return false;
		} else {
			// The reply is read as a bare integer; any count above zero means an invoice already
			// exists, so the flow stops with message 50049.
			if (Integer.parseInt(result) > 0) {
				Gws.dialogMsg(ws.lh.getMsg(50046, 0), ws.lh.getMsg(50049, 0), null);
				return false;
			}
		}
		return true;
	}

	/**
	 * With skipJsonParms false, the five transaction fields come from the current JSON request
	 * instead of the barcode flow. byPeriod only reaches resume when the date is null.
	 */
	public void exec(boolean byPeriod, boolean skipJsonParms, Sam_2 ws) {

		if (!skipJsonParms) {
			xactDetails.date = ws.jsonFactory.getParmsString("Date");
			xactDetails.store = ws.jsonFactory.getParmsString("Store");
			xactDetails.pos = ws.jsonFactory.getParmsString("Pos");
			xactDetails.xact = ws.jsonFactory.getParmsString("Xact");
			xactDetails.opid = ws.jsonFactory.getParmsString("Opid");
		}

		ws.invoice_date = xactDetails.date;
		// Both values must be integer strings or parseInt throws here, before any dialog is
		// opened.
		ws.invoice_xact = Integer.parseInt(xactDetails.xact);
		ws.invoice_pos = Integer.parseInt(xactDetails.pos);

		String title = xactDetails.date + " " + ws.lh.getMsg(61, 0) + ":" + xactDetails.store + "<BR>" + ws.lh.getMsg(62, 0) + ":" + xactDetails.pos + " " + ws.lh.getMsg(184, 0) + ":" + xactDetails.xact
				+ " " + ws.getOperatorName(xactDetails.opid);

		// The action button and its callback depend on ws.invoicing: PRINT_INVOICE when invoicing,
		// JOURNAL otherwise.
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", title), new ParmVal("Label", ""), new ParmVal("Type", "LIST_ID"), new ParmVal("Mask", "0"), new ParmVal("Minlen", "1"), new ParmVal("Maxlen", "20"),
				new ParmVal("Columns", 5), new ParmVal("Action", ws.invoicing ? ws.lh.getMsg(50297, 0) : ws.lh.getMsg(185, 0)), new ParmVal("BackLabel", ws.lh.getMsg(28, 0)), new ParmVal("CallbackAction", ws.invoicing ? "PRINT_INVOICE" : "JOURNAL"), new ParmVal("Callback", "SEARCHDLG_CANCEL"),
				new ParmVal("Default", ""), new ParmVal("SearchOff", "1"), new ParmVal("SelectOff", "1"));

		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_OPEN", parm, null, null, 0, ws);
		try {
			if (xactDetails.date != null)
				byPeriod = false;
			// A RemoteException is only logged; the search dialog already sent stays open.
			ws.suspendResume.resume(xactDetails.store, xactDetails.pos, xactDetails.xact, 1, xactDetails.date, byPeriod, ws);
		} catch (RemoteException e) {
			MainElvis.logger.logException(e);
		}
	}

	/**
	 * Returns early when no customer is selected. The customer code is the first loyalty card code
	 * if any, otherwise the numeric id.
	 */
	public void setInvoiceData(int val, String action, Sam_2 ws) {
		if (ws.customer4Invoice == null) {
			MainElvis.logger.warning("ws.customer4Invoice IS NULL exit from setInvoiceData.");
			return;
		}
		if (ws.customer4Invoice.loyalty != null) {
			MainElvis.logger.info("get customer code from loyalty section: " + ws.custArray[val].loyalty[0].sz_code);
			ws.T_Manager.customerToInvoice = ws.customer4Invoice.loyalty[0].sz_code;
		} else {
			ws.T_Manager.customerToInvoice = "" + ws.customer4Invoice.n0_id;
		}

		// -1 means no delivery address, handled by the final else branch.
		int deliveryId = BaseElvis.getDeliveryId(ws.customer4Invoice.addresses);

		if (deliveryId != -1) {
			String last_name = "";
			String name = "";
			String cap = ws.customer4Invoice.addresses[deliveryId].sz_postal_code == null ? "" : ws.customer4Invoice.addresses[deliveryId].sz_postal_code + " ";
			String citta = ws.customer4Invoice.addresses[deliveryId].sz_area_level_2;
			String provincia = ws.customer4Invoice.addresses[deliveryId].sz_area_level_3 == null ? "" : " (" + ws.customer4Invoice.addresses[deliveryId].sz_area_level_3 + ")";

			// Types 1, 3, 10 and 11 print first and last name; types 2, 4, 6, 7, 8 and 9 print
			// first name and company name. Any other type raises an alert and returns before any
			// invoice_cust row is written.
			final int NP_PF=1,NP_PG=3,RP_PF=10,RP_PG=11;
			final int NP_PF_AZ=2,NP_PG_AZ=4,RP_PF_AZ=6,RP_PG_AZ=7,P_IMPRESA=8,RP_IMPRESA=9;
			switch (ws.customer4Invoice.n0_customer_type_id) {
			case NP_PF:
			case NP_PG:
			case RP_PF:
			case RP_PG:
				name = ws.customer4Invoice.sz_first_name == null ? "" : ws.customer4Invoice.sz_first_name + " ";
				last_name = ws.customer4Invoice.sz_last_name == null ? "" : ws.customer4Invoice.sz_last_name + " ";
				break;
			case NP_PF_AZ: 
			case NP_PG_AZ:
			case P_IMPRESA:
			case RP_IMPRESA:
			case RP_PF_AZ: 
			case RP_PG_AZ:
				name = ws.customer4Invoice.sz_first_name == null ? "" : ws.customer4Invoice.sz_first_name + " ";
				last_name = ws.customer4Invoice.sz_company_name == null ? "" : ws.customer4Invoice.sz_company_name + " ";
				break;
			default:
				MainElvis.logger.severe("Unsupported customer type "+ws.customer4Invoice.n0_customer_type_id+" found for customer ID "+ws.customer4Invoice.n0_id);
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "CUSTOMER", "Unsupported customer type "+ws.customer4Invoice.n0_customer_type_id+" found for customer ID "+ws.customer4Invoice.n0_id, 255, "SAM", ws);
				return;
			}
			String via = ws.customer4Invoice.addresses[deliveryId].sz_route == null ? "" : ws.customer4Invoice.addresses[deliveryId].sz_route;
			// The surname or company comes first, e.g. first "A", last "B" gives "B A ".
			ws.invoice_cust[0] = last_name + name;
			MainElvis.logger.info("Invoice data Last Name " + last_name + " Name " + name + " address: " + via + " " + cap + " " + citta + " " + provincia);
			ws.invoice_cust[1] = via;
			// Example: postal code "00100", city "X", province "RM" gives "00100 X (RM)"; missing
			// postal code or province collapse to nothing.
			ws.invoice_cust[2] = cap + citta + provincia;

			// With neither tax code nor VAT number, rows 0-2 are already set but rows 3-5 are not.
			// The dialog waits for acknowledgement before closing.
			if ((ws.customer4Invoice.sz_tax_code == null && ws.customer4Invoice.sz_vat_number == null)) {
				ws.dialogMsg(ws.lh.getMsg(50042, 0), ws.lh.getMsg(50043, 0), null);
				ws.waitSync.execute("GENERIC_INPUT", false);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				return;
			} else {
				String s;
				if (ws.customer4Invoice.sz_tax_code == null && ws.customer4Invoice.sz_vat_number != null)
					s = "P. IVA: " + ws.customer4Invoice.sz_vat_number;
				else if (ws.customer4Invoice.sz_tax_code != null && ws.customer4Invoice.sz_vat_number == null)
					s = "C.F.: " + ws.customer4Invoice.sz_tax_code;
				else
					s = "P. IVA : " + ws.customer4Invoice.sz_vat_number + " - C.F : " + ws.customer4Invoice.sz_tax_code;
				ws.invoice_cust[3] = s;
			}
			// Row 4 repeats the customer code chosen above, labelled as card number or ID.
			if (ws.customer4Invoice.loyalty != null) {
				ws.invoice_cust[4] = "Numero Carta : " + ws.customer4Invoice.loyalty[0].sz_code;
			} else {
				ws.invoice_cust[4] = " ID : " + ws.customer4Invoice.n0_id;
			}

			// A tender code (getCodgara) takes precedence over a project code. Either one appends
			// the office code to row 3 and fills row 5; with neither, row 5 is left as it was.
			if (ws.bdvHandling != null) {
				if (ws.bdvHandling.getCodgara() != null) {
					ws.invoice_cust[3] += "\n Cod Ufficio: " + ws.customer4Invoice.sz_cup_code;
					MainElvis.logger.info("BDV PER GARA P.A.");
					ws.invoice_cust[5] = "Cod Gara: " + ws.bdvHandling.getCodgara() + " Codice Doc:" + ws.bdvHandling.getCodDoc() + "\n" + " Data Doc:" + ws.bdvHandling.getDateDoc() + " Tipo Doc : "
							+ ws.bdvHandling.getTypeDoc();
				} else if (ws.bdvHandling.getCodprogetto() != null) {
					ws.invoice_cust[3] += "\n Cod Ufficio: " + ws.customer4Invoice.sz_cup_code;
					MainElvis.logger.info("BDV PER PROGETTO P.A.");
					ws.invoice_cust[5] = "Cod Progetto: " + ws.bdvHandling.getCodprogetto() + " Codice Doc:" + ws.bdvHandling.getCodDoc() + "\n" + " Data Doc:" + ws.bdvHandling.getDateDoc() + " Tipo Doc : "
							+ ws.bdvHandling.getTypeDoc();
				}
			}

			// Device type 17 also sends the table header as a COMMENT to the GUI.
			if (ws.getDeviceType() == 17) {
				String comandaHeader = "T. " + ws.getSzSelectedTable() + " Fattura";
				ws.jsonFactory.sendJson("GUI", "COMMENT", ws.jsonFactory.BuildParms(new ParmVal("Val", comandaHeader)), null, null, 0, ws);
			}

			// The match is case-insensitive; it flags split payment on the transaction manager and
			// shows it beside the customer code.
			if ("customer.SPLITPAY".equalsIgnoreCase(action)) {
				String updCustDetails = ws.T_Manager.customerToInvoice + " - pagamento split";
				ws.T_Manager.setXctWithSplitPayment(true);
				ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal("Val", updCustDetails)), null, null, 0, ws);
			}
		} else {
			// No delivery address found for the customer
			ws.dialogMsg(ws.lh.getMsg(50042, 0), ws.lh.getMsg(51367, 0), null);
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
		}
	}
}
