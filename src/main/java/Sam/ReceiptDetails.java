/*
 * Collects the print commands of one receipt, sends them to the printer service as "JHIM" JSON
 * messages and mirrors each printed line into the transaction's receipt log. Callers fill
 * receiptLine through addReceiptLine, store the header record with saveLogHeader, and then call
 * sendToPrinter, which takes the printer lock, streams the lines, waits for the end-of-transaction
 * result and runs the retry, cancel and reprint dialogs on failure. traceReceipt turns each
 * command into display lines, using per-receipt flags that sendToPrinter and the Header command
 * reset. The header record is logged once, before printing on non-fiscal printers and after it on
 * fiscal ones, so the fiscal counters it records are those left after printing.
 */
package Sam;

import Obtevan.Rdb_log;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.FormatCurrency;
import zenvifen.JhimConfig;
import zenvifen.MsgConstants;
import zenvifen.NewReceiptLines;
import zenvifen.SendYB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import json.JsonMessage;
import json.JsonUtil;

import jwebsocket.ParmVal;

import org.apache.commons.lang3.StringUtils;

import peldeTra.TenderRecord;
import peldeTra.VatTable;

public class ReceiptDetails implements MsgConstants {
	/**
	 * Ordered print commands of the current receipt; sendToPrinter and comandaEmail walk it in
	 * insertion order, and it is emptied only by Clean.
	 */
	public ArrayList<PrinterParms> receiptLine = new ArrayList<>();
	/**
	 * Header record held between saveLogHeader and logHeaderRecord; logHeaderRecord sets it back
	 * to null, so each saved header is logged at most once.
	 */
	private Rdb_log obteVan;
	private String date;
	private String orderNumber;
	private int custDisc = 0;
	private int xactNo;
	/**
	 * Running sum of Payment amounts seen by traceReceipt for "Total" commands; sendToPrinter
	 * resets it to 0 so that each print pass starts a fresh sum for the change check.
	 */
	private int payments = 0;
	/**
	 * Fiscal printer total read before printing starts; waitForPrinterErrorSolved compares it with
	 * the current total to decide whether a cancelled receipt was already counted.
	 */
	private int fiscalTotalBefore;
	/**
	 * Set after the first "Total" command so that the grand total (and, on RT, the VAT total) is
	 * logged once per pass while each later payment line is still logged.
	 */
	private boolean totalPrinted = false;
	/**
	 * Keeps the rounding line to one per receipt; only a "Header" command clears it.
	 */
	private boolean roundPrinted = false;
	/**
	 * Set by waitForPrinterErrorSolved after a fiscal cancel; sendToPrinter reads it to choose
	 * between asking for a reprint and ending the loop.
	 */
	private boolean needToReprintFRcpt = false;
	/**
	 * True when the operator declined a reprint during the last sendToPrinter call; cleared at the
	 * start of each call.
	 */
	private boolean receiptPrintAborted = false;
	/**
	 * VAT rows keyed by their tax code, filled by setHtmlVatDetails.
	 */
	public HashMap<Integer, VatTable> htmlVatTable = new HashMap<Integer, VatTable>();
	FormatCurrency formatCurrency = new FormatCurrency();
	
	public ReceiptDetails() {
		
	}

	/**
	 * Returns the stored header or null, logging which case applies; logHeaderRecord relies on the
	 * null case to skip logging.
	 */
	public Rdb_log getObteVan() {
		SamMain.logger.info("Retrieving header record...");
		if (obteVan != null) {
			SamMain.logger.info("Going to log header for xact "+obteVan.N0_XACT_NO);
			return obteVan;
		}
		else {
			SamMain.logger.warning("Header record not saved!!!!!!!!");
			return null;
		}
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	// VAT details for HTML receipts
	
	public void setHtmlVatDetails(Sam_2 ws){

			int szVatKey;
			
			// Copy the VAT table, keyed by tax code
			Set<Integer> s1 = ws.T_Manager.vatTable.keySet();
			
			// Get an iterator
			Iterator<Integer> vIterator = s1.iterator();
			
			while (vIterator.hasNext()) {
				szVatKey = vIterator.next();
				VatTable v = ws.T_Manager.vatTable.get(szVatKey);
				htmlVatTable.put(v.taxCode, v);
			}
	}

	public String getOrderNumber() {
		return orderNumber;
	}
	
	public boolean getReceiptPrintAborted() {
		return receiptPrintAborted;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public int getXactNo() {
		return xactNo;
	}

	public void setXactNo(int xactNo) {
		this.xactNo = xactNo;
	}

	/**
	 * Appends the command even when parm is null; only the log line checks for null.
	 */
	void addReceiptLine(PrinterParms parm) {
		receiptLine.add(parm);
		if (parm != null && parm.Descr != null)
			SamMain.logger.finest("### Add receipt type:"+parm.Method + " Descr:"+parm.Descr);
		else
			SamMain.logger.finest("### Add receipt type:"+parm.Method);
	}

	/**
	 * Empties only the command list; the header record, discount and print flags keep their
	 * values.
	 */
	void Clean() {
		SamMain.logger.info("### Clear Receipt");
		receiptLine.clear();
	}
	
	public void setCustomerDiscount(int discount) {
		this.custDisc = discount;
	}
	
	private void resetCustomerDiscount() {
		this.custDisc = 0;
	}	
	
	public int getCustomerDiscount() {
		return this.custDisc;
	}
	
	/**
	 * Looks only at the first customer of the transaction and returns the sz_contact of its first
	 * contact whose n0_contact_type equals 4. Returns null when there is no customer and an empty
	 * string when contacts is null or no contact matches, so callers must handle both.
	 */
	public String getCustomerEmail(Sam_2 ws) {
		int i;
		String customerEmail;
		if (ws.T_Manager.customerArray.size() == 0)
			return null;
		Customer customer = ws.T_Manager.customerArray.get(0);
		// Find customer's email
		if (customer.contacts != null) {
			for (i = 0; i < customer.contacts.length; i++) {
				if (customer.contacts[i].n0_contact_type == 4) {
					customerEmail = customer.contacts[i].sz_contact;
					SamMain.logger.info("EMAIL : " + customerEmail);
					return customerEmail; 

				}
			}
			// If no email found return string empty
			return "";
		}
		else {
			return "";
		}
	}
	
	/**
	 * Prints the stored commands and loops until the printer confirms the transaction, the
	 * operator gives up or the session stops. With no JHIM attached it only traces lines into the
	 * receipt log without sending anything. isCopy stops output at the voucher marker and adds a
	 * copy note; skipLogHeader suppresses header logging; skipPrintCr keeps PrintCR lines out of
	 * the receipt log.
	 */
	void sendToPrinter(boolean isCopy, boolean skipLogHeader, boolean skipPrintCr, Sam_2 ws) {
		ArrayList<ParmVal> pArray = new ArrayList<>();
		int locked = 0;
		boolean logHeaderRecVoided = false;
		boolean errorOccurred = false;
		this.receiptPrintAborted = false;
		
		SamMain.logger.info("####### IsFiscal " + ws.isFiscalPrinter() + " skipLogHeader " + skipLogHeader);
		// Non-fiscal printers log the header before printing; the fiscal branch near the end logs
		// it afterwards, once the fiscal counters are final.
		if ((!ws.isFiscalPrinter()) && (!skipLogHeader)) {
			logHeaderRecord(logHeaderRecVoided, ws);
		}
		
		// reset payment accumulator
		payments = 0;
		totalPrinted = false;
		
		// No-JHIM pass: commands go to traceReceipt only, stopping after the first EndTrans, and
		// the method returns before the lock is taken.
		if (ws.getNoJhim()) {
			for (PrinterParms p : receiptLine) {
				if ("<VOUCHERSTART>".equals(p.Text)) {
					// A copy stops at the voucher section
					if (isCopy) {
						break;
					}
				} else if ("<MERCHANTBILLING>".equals(p.Text)) {
					traceReceipt(p, ws.isRTConfigured(), skipPrintCr, ws);
				} else {
					if (p.Method.equals("EndTrans")) {
						ws.endTransResult = -1;
						SamMain.logger.info("EndTransaction reached, set EndTransResult to -1");
						if (isCopy){
							PrinterParms pc = new PrinterParms();
							pc.Text = "    " + ws.lh.getMsg(51821, 0);
							pc.Method = "PrintCR";
							pc.Bold = 1;
							}
					}
					traceReceipt(p, ws.isRTConfigured(), skipPrintCr, ws);
					if (p.Method.equals("EndTrans")) {
						break;
					}
				}
					
				
			}
			SamMain.logger.warning("There is no associated JHIM. Log header if necessary and return");
			if ((ws.isFiscalPrinter()) && (!skipLogHeader)) {
				logHeaderRecord(logHeaderRecVoided, ws);
			}
			return;
				
		}

		// An empty receipt returns before the lock is taken, so no lock has to be released.
		if (receiptLine.size() == 0) {
			SamMain.logger.warning("### No ReceiptDetails to print");
			return;
		}
		
		// Asynchronous lock request
		// and wait for lock flag to be activated
		do {
			locked = Lock.GetLock(ws, 1800);
			if (locked == 0) ws.waitSync.execute("GENERIC_INPUT", false);
		} while (locked != 1);
		
		// Check if it is a copy of receipt and if printer is fiscal
		SamMain.logger.info("Is a copy? " + isCopy + " - is fiscal? " + ws.isFiscalPrinter());
		// A fiscal copy is delegated to the printer's own reprintLastReceipt command instead of
		// resending the lines, and the lock is released before returning.
		if ((isCopy) && (ws.isFiscalPrinter())) {
			new JsonMessage("JHIM", " ", null, null, "Printer", "reprintLastReceipt", 0, null, ws);
			Lock.release(this.getClass().getCanonicalName(), ws);
			return;
		}
		
		// Import fiscal printer total before we start printing process
		if (ws.isFiscalPrinter()) {
			// Ask for fiscal total
			ws.T_Manager.getFiscalTotal(false, ws);
			fiscalTotalBefore = ws.T_Manager.getFiscalPrinterTotal();
			SamMain.logger.info("--- Fiscal total before to start printing process is " + fiscalTotalBefore);
		}
		
		needToReprintFRcpt = false;
		// Retry loop: each pass prints the whole command list. A retry sets locked to 0, so the
		// inner loop takes the lock again before printing.
		do {
			if (locked != 1) {
				do {
					locked = Lock.GetLock(ws);
					if (locked == 0) ws.waitSync.execute("GENERIC_INPUT", false);
				} while (locked != 1);
			}
				
			// If showPrnErrStatus returns true the pass prints nothing and endTransResult is
			// forced to -1, which sends control to the error and reprint handling below.
			if (!PrinterEvent.showPrnErrStatus(ws)) {
				for (PrinterParms p : receiptLine) {
					// Before to start check if exists printer error
					if (ws.isFiscalPrinter() && PrinterEvent.prnErr) {
						SamMain.logger.warning("Skipped "+p.Method+" because of printer error!");
						errorOccurred = true;
						break;
					}
					
					// The cut marker closes the current non-fiscal document and opens a new one
					// through the fixed End/Start sequence; it is neither sent as a line nor
					// traced.
					if ("<--CUT-->".equals(p.Text)) {
						new JsonMessage("JHIM", " ", null, null, "Printer", "EndNonFiscal", 0, p, ws);
						new JsonMessage("JHIM", " ", null, null, "Printer", "End2ST", 0, p, ws);
						new JsonMessage("JHIM", " ", null, null, "Printer", "Start2ST", 0, p, ws);
						new JsonMessage("JHIM", " ", null, null, "Printer", "StartNonFiscal", 0, p, ws);
						continue;
					}
					else if ("<VOUCHERSTART>".equals(p.Text)) {
						// A copy stops at the voucher section
						if (isCopy) {
							break;
						}
						continue;
					} else if ("<MERCHANTBILLING>".equals(p.Text)) {
						traceReceipt(p, ws.isRTConfigured(), skipPrintCr, ws);
						new JsonMessage("JHIM", " ", null, null, "Printer", "EndNonFiscal", 0, p, ws);
						new JsonMessage("JHIM", " ", null, null, "Printer", "End2ST", 0, p, ws);
						new JsonMessage("JHIM", " ", null, null, "Printer", "Start2ST", 0, p, ws);
						new JsonMessage("JHIM", " ", null, null, "Printer", "StartNonFiscal", 0, p, ws);
					} else {
					
						// Setting -1 before sending EndTrans marks the result as pending; the wait
						// loop below runs until a reply changes it.
						if (p.Method.equals("EndTrans")) {
							ws.endTransResult = -1;
							SamMain.logger.info("EndTransaction reached, set EndTransResult to -1");
							if (isCopy){
								// if it's a copy, append a note at end of receipt !!!!!!!
								PrinterParms pc = new PrinterParms();
								pc.Text = "    " + ws.lh.getMsg(51821, 0);
								pc.Method = "PrintCR";
								pc.Bold = 1;
								new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
								}
						}
						
						// Each command is sent with its own Method as the printer action and the
						// PrinterParms as payload.
						new JsonMessage("JHIM", " ", null, null, "Printer", p.Method, 0, p, ws);
						
						traceReceipt(p, ws.isRTConfigured(), skipPrintCr, ws);
						
						// Waits up to 30 s for the EndTrans reply while pumping messageSpooler,
						// which is where replies update endTransResult. After 5 s a wait dialog
						// opens; showInfo is then set to the timeout so the dialog opens only
						// once.
						if (p.Method.equals("EndTrans")) {
							// Wait until receive a positive end transaction result or 
							// 30 seconds timeout is expired
							long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
						    long showInfo = 5000 + Calendar.getInstance().getTimeInMillis();
							boolean closeDialog = false;
							// If no payment printer is defined, we must
							// force endTransResult to 0
							if (!JhimConfig.bFiscalPrinterConfigured) {
								SamMain.logger.warning("Force transResult to 0, because no printer DEFINED");
								ws.endTransResult = 0;
							}
								
							SamMain.logger.fine( "--------- " + "Starting loop to wait end transaction result from printer" + " ---------");
							// Flags the wait on the shared PrinterEvent state and clears it after
							// the loop.
							PrinterEvent.bWaitingEndTransResult = true;
							while ((ws.endTransResult == -1) && (!ws.isStopped())) {
								ws.messageSpooler.execute();
								if (timeout < Calendar.getInstance().getTimeInMillis()) {
									SamMain.logger.warning( "--------- " + "Timeout on EndTransaction expired!" + " ----------");
									// Close opened info dialog
									ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
									break;
								}
								
								// Show an info box after 5 seconds to invite to wait for printer
								if (showInfo < Calendar.getInstance().getTimeInMillis()) {
									pArray.clear();
									closeDialog = true;
									pArray.add(new ParmVal("Title", ws.lh.getMsg(50286, 0)));
									pArray.add(new ParmVal("Info2", ws.lh.getMsg(50287, 0)));
									pArray.add(new ParmVal("Info3", ws.lh.getMsg(50288, 0)));
									pArray.add(new ParmVal("Button", ""));
									pArray.add(new ParmVal("Callback", "NONE"));
									JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
									ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
									showInfo = timeout;
									SamMain.logger.fine("Showing Dialog with title " + ws.lh.getMsg(50286, 0));
								}
								
							}
							PrinterEvent.bWaitingEndTransResult = false;
							SamMain.logger.fine("--------- " + "Completed loop to wait end transaction result from printer" + " ---------");
							if (closeDialog) {
								SamMain.logger.fine("Closing dialog from previous loop");
								ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
							}
							// A nonzero result, including -1 after the timeout, stops the pass so
							// the remaining commands are not sent.
							if (ws.endTransResult != 0) {
								SamMain.logger.warning("ATTENTION! An error is occurred while closing transaction on printer");
								break;
							}
						}
	
						
						// Copies receive the copy note right after the header as well as before
						// EndTrans.
						if (p.Method.equals("Header") && isCopy){
							// if it's a copy, append a note after the header
							PrinterParms pc = new PrinterParms();
							pc.Text = "    " + ws.lh.getMsg(51821, 0);
							pc.Method = "PrintCR";
							pc.Bold = 1;
							new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
						}
						
					}
					
					try {
						// Short pause between consecutive commands sent to the printer service.
						Thread.sleep( 10 );
					} catch (Exception e) {
						Sam_2.logger.info("Error:" + e.getMessage());
					}
					
				}
			} 
			else {
				ws.endTransResult = -1;
				SamMain.logger.warning("Skipped printing transaction because of pending printer error");
			}
			
			BaseElvis.logger.info("--- endTransResult is " + ws.endTransResult + " --- errorOccurred is " + errorOccurred);

			// If we have a zero endTransResult from print transaction
			// and no printer error, we can break from loop otherwise we must
			// ask if we need to reprint receipt
			if ((ws.endTransResult == 0) && (!errorOccurred)) {
				ws.isRTConfigured();
				break;
			} else {
				// Fiscal failure: waitForPrinterErrorSolved is called repeatedly until it returns
				// true, which happens once the printer recovered or a cancel got a result of 0 or
				// 111. needToReprintFRcpt then decides whether the operator is asked.
				if (ws.isFiscalPrinter()) {
					// Wait until error will be solved and cancel of transaction will be ok
					PrinterEvent.bWaitingEndTransResult = true;
					while ((!waitForPrinterErrorSolved(ws)) && (!ws.isStopped())) {
					}
					PrinterEvent.bWaitingEndTransResult = false;
					// if we must reprint fiscal receipt, ask to do it to operator
					if (needToReprintFRcpt) {
						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
						// Declining marks the header as voided and the print as aborted; accepting
						// resets the printer error properties and clears locked so the next pass
						// takes the lock and prints everything again.
						if (!AskForReceiptReprinting(ws)) {
							logHeaderRecVoided = true;
							this.receiptPrintAborted = true;
							SamMain.logger.warning("User has aborted reprinting of FISCAL receipt");
							break;
						}
  					    else {
							errorOccurred = false;
							PrinterEvent.resetAllProperties();
							locked = 0;
						}
					}
					else {
						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
						SamMain.logger.warning("Fiscal error solved, no need to reprint receipt. Fiscal receipt " 
											+ ws.T_Manager.getFiscalReceiptNumber()
											+ " Fiscal Total BEFORE " + fiscalTotalBefore + " - CURRENT Fiscal Total " + ws.T_Manager.getFiscalPrinterTotal());
						PrinterEvent.resetAllProperties();
						break;
					}
				} else {
					// Non-fiscal failure always asks the operator; on a retry the drawer is
					// reopened when Drawer.shouldOpenDrawer is set and a JHIM is attached,
					// provided the lock is obtained.
					if (!AskForReceiptReprinting(ws)) {
						this.receiptPrintAborted = true;
						SamMain.logger.warning("User has aborted reprinting of the receipt");
						break;
					}
					else {
						// If pressed OK, reset all printer error properties
						// continue loop and check if we need to print transaction 
						// one more time
						errorOccurred = false;
						PrinterEvent.resetAllProperties();
						locked = 0;
						// Open drawer if it's a transaction
						if ((Drawer.shouldOpenDrawer ) && (!ws.getNoJhim())) {
							Drawer drawer = new Drawer();
							if (Lock.GetLock(ws) == 1) {
								drawer.Open(false, ws);
							}
						}
					}
						
				}
			}
		} while (!ws.isStopped());
		
		// Fiscal header logging happens after the loop, so it records the final fiscal counters
		// and the voided flag chosen by the operator.
		if ((ws.isFiscalPrinter()) && (!skipLogHeader)) {
			logHeaderRecord(logHeaderRecVoided, ws);
		}
		// Released on every path that reaches this point; the early returns above either never
		// locked or release on their own.
		Lock.release(this.getClass().getCanonicalName(), ws);
	}
	
	/**
	 * Sends each configured additional header line from Parms.addHeader1 to addHeader9, in that
	 * order, as a bold "AdditionalHeader" command, skipping null entries and reusing one
	 * PrinterParms for all of them.
	 */
	private void printAdditionalHeader(Sam_2 ws) {
		PrinterParms pc = new PrinterParms();
		pc.Method = "AdditionalHeader";
		pc.Bold = 1; 
		if (Parms.addHeader1 != null) {
			pc.Text = Parms.addHeader1;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
		if (Parms.addHeader2 != null) {
			pc.Text = Parms.addHeader2;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
		if (Parms.addHeader3 != null) {
			pc.Text = Parms.addHeader3;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
		if (Parms.addHeader4 != null) {
			pc.Text = Parms.addHeader4;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
		if (Parms.addHeader5 != null) {
			pc.Text = Parms.addHeader5;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
		if (Parms.addHeader6 != null) {
			pc.Text = Parms.addHeader6;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
		if (Parms.addHeader7 != null) {
			pc.Text = Parms.addHeader7;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
		if (Parms.addHeader8 != null) {
			pc.Text = Parms.addHeader8;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
		if (Parms.addHeader9 != null) {
			pc.Text = Parms.addHeader9;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
	}
	
	// Before to ask receipt reprinting,
	// if we are in error status, wait for GUI to update the 
	// status and return true or false
	private boolean waitForPrinterErrorSolved(Sam_2 ws) {
		ArrayList<ParmVal> pArray = new ArrayList<>();
		PrinterParms pp = new PrinterParms();
		Date date = new Date();
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // the format of the date

		String now = "";
		int cancelResult = 0;
		int locked = 0;
		
		// Returns true at once without a configured fiscal printer, so the caller's loop never
		// spins in that setup.
		if (!JhimConfig.bFiscalPrinterConfigured)
			return true;
		
		// Before to display error status close every previously opened dialog
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
		
		// If there isn't error status go to ask about 
		// receipt reprinting
		if ((!PrinterEvent.prnErr) && (ws.endTransResult == 0)) {
			SamMain.logger.warning("Printer error solved go to ask receipt printing...");
			return true;
		}
		
		// We are going to ask reprinting of transaction
		// Get lock if it isn't obtained
		if (! (Lock.isLocked())) {
			do {
				locked = Lock.GetLock(ws, 1800);
				if (locked == 0) ws.waitSync.execute("GENERIC_INPUT", false);
			} while (locked != 1);
		}

		// Display an informative dialog about printer error
		if ((PrinterEvent.prnErr) || (ws.endTransResult != 0)) {
			pArray.add(new ParmVal("Title", ws.lh.getMsg(50195 , 0)));
			pArray.add(new ParmVal("Info2", ws.lh.getMsg(50196, 0)));
			pArray.add(new ParmVal("Info3", "" + now));
			pArray.add(new ParmVal("Button", ws.lh.getMsg(30, 0)));
			pArray.add(new ParmVal("Callback", "NONE"));
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
			
			// Reset printer error status
			PrinterEvent.cleanErrorStatus(ws);
		}

		// Check if JHIM inform us about end transaction result ok
		do {
			ws.messageSpooler.execute();
			
			if (ws.endTransResult == 0) {
				// Close dialog and return true
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				SamMain.logger.info("Received EndTransResult = 0 - Exit from loop for printer error solved!");
				break;
			}
			
			// The timestamp comes from the Date taken on the previous pass; it is refreshed only
			// after formatting.
			now = simpleDateformat.format(date);
			
			if (PrinterEvent.prnErr) {
				pArray.clear();
				pArray.add(new ParmVal("Title", ws.lh.getMsg(50195 , 0)));
				if (PrinterEvent.szErrDescr != null)
					pArray.add(new ParmVal("Info2", PrinterEvent.szErrDescr));
				else
					pArray.add(new ParmVal("Info2", ws.lh.getMsg(50086, 0)));
				pArray.add(new ParmVal("Info3", "" + now));
				pArray.add(new ParmVal("Button", ws.lh.getMsg(30, 0)));
				pArray.add(new ParmVal("Callback", "NONE"));
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, null, null, 0, ws);

				// One-second pause between status refreshes while the error persists.
				try {
					// Wait for 1 second
					Thread.sleep(1000);
				} catch (Exception e) {
					SamMain.logger.severe("Timout failed: " + e.getMessage());
				}
			}
				
			// Update date
			date = new Date();
			
			// Ask lock if it missing
			if (! (Lock.isLocked())) {
				// The lock is requested asynchronously here so polling continues while it is being
				// obtained.
				Lock.asyncGetLock(ws);
			}
			
			// Ask status to printer
			new JsonMessage("JHIM", " ", null, null, "Printer", "currStatus", 1, null, ws);
			
		} while ((PrinterEvent.prnErr) && (!ws.isStopped()));
		
		if (ws.endTransResult == 0) {
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			return true;
		}
		
		// Send cancel to fiscal printer
		ws.T_Manager.setFiscalCancelResult(-1);
		pp.Descr = "Errore stampante";
		new JsonMessage("JHIM", " ", null, null, "Printer", "Cancel", 1, pp, ws);
		
		// Wait up to 10 seconds for a cancel result different from -1
		long timeout = 10000 + Calendar.getInstance().getTimeInMillis();
		while ((ws.T_Manager.getFiscalCancelResult() == -1) && (!ws.isStopped())) {
			ws.messageSpooler.execute();
			if (timeout < Calendar.getInstance().getTimeInMillis()) {
				break;
			}
		}
		
		// If setFiscalCancelResult returns 0 or 111 we can ask to reprint receipt
		cancelResult = ws.T_Manager.getFiscalCancelResult();
		
		SamMain.logger.fine("Fiscal Cancel Result is: " + cancelResult);
		
		// Close dialog before to ask reprint or resetting all parameters
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
		

		// Any result other than 0 or 111, including -1 after a timeout, returns false, so
		// sendToPrinter calls this method again.
		if ((cancelResult != 0) && (cancelResult != 111))
			return false;

		// From here the method always returns true; only needToReprintFRcpt differs. Result 0
		// always asks for a reprint. For 111, a reprint is asked only when the fiscal total is
		// unchanged or the baseline is -1; for example, before 5000 and current 6200 means the
		// receipt was counted, so no reprint.
		JhimError.lastError = false;
		if (cancelResult == 111) {
			int currentFiscalTotal = ws.T_Manager.getFiscalPrinterTotal();
			SamMain.logger.info("Cancel Result is: " + cancelResult + " fiscal total BEFORE is " + fiscalTotalBefore + " and current is " + currentFiscalTotal);
				// when the value of fiscal total has changed means that the receipt was printed
				// successfully anyway, so set the flag "needToReprintFRcpt" to false
			if ((fiscalTotalBefore == currentFiscalTotal) || (fiscalTotalBefore == -1)) {
				SamMain.logger.warning("Fiscal Total before and after is the same. Try to reprint receipt!");
				needToReprintFRcpt = true;
			}
			else
				needToReprintFRcpt = false;
		}
		else
			needToReprintFRcpt = true;
		
		SamMain.logger.warning("Fiscal Cancel Result is: " + cancelResult + " Need to reprint? " + needToReprintFRcpt);
		return true;
	}
	
	/**
	 * Returns true only when the operator confirms the dialog. Non-fiscal printing for a ZREAD
	 * user is refused without asking. A fiscal refusal also writes an "FPRTVOID" alert with the
	 * transaction number and user.
	 */
	private boolean AskForReceiptReprinting(Sam_2 ws) {
		
		// If we are using non fiscal receipt printer abort receipt printing for zread
		if ((!ws.isFiscalPrinter()) && (ws.operatorLogIn.isZREADUser())) {
			return false;
		}
		
		if (ws.AreYouSure(ws.lh.getMsg(50133, 0),ws.lh.getMsg(50134, 0))) {
			SamMain.logger.warning("Retry printing of receipt. First of all send reset to printer!");
			return true;
		} else {
			SamMain.logger.warning("User has aborted receipt re-printing!");
			// Keep track if user has voided a fiscal receipt
			if (ws.isFiscalPrinter()) {
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 5, "FPRTVOID", "Scontrino fiscale annullato da " + ws.userId, ws.operator_id, "SAM", ws);
			}
			return false;
		}
	}
	
	// Save log header in memory for further processing
	public void saveLogHeader(Rdb_log obteVan) {
		// Keeps the caller's record; logHeaderRecord later edits this same object before sending
		// it.
		this.obteVan = new Rdb_log();
		this.obteVan = obteVan;
		SamMain.logger.info("Saved RDB_LOG header for further processing!");
	}

	
	// Log the saved header record
	public void logHeaderRecord(boolean xactVoided, Sam_2 ws) {
		
		Rdb_log obteVan = new Rdb_log();
		obteVan = getObteVan();

		if (obteVan != null) {

			// Set correct transaction number if we are printing using
			// old fashion printer
			if (!ws.isRTConfigured())
				obteVan.N0_FISCAL_XACT_NO = "" + ws.T_Manager.getFiscalReceiptNumber();
			
			if (xactVoided) {
				obteVan.BL_VOIDED = "1";
				obteVan.BL_SUSPENDED = "0";
			}
			else {
				obteVan.BL_VOIDED = "0";
			}
			// set special properties for log header if we
			// are using scontrino in chiaro
			if ((Parms.scontrinoInChiaro) || (ws.printReceiptLayout != null)) {
					if (ws.T_Manager.bl_pre_pay_card)
						obteVan.BL_PREPAID_CARD = "true";
					if (ws.T_Manager.bl_voucher) obteVan.BL_VOUCHER = "true";
					if (ws.T_Manager.bl_loyalty) obteVan.BL_LOYALTY = "true";
			}
			if (ws.isFiscalPrinter()) {
				// Save into header receipt record also current fiscal total
				obteVan.N2_TOT_PPAID_AMT = "" + ws.T_Manager.getFiscalPrinterTotal();
				obteVan.N0_FISCAL_CLOSE_NO = "" + ws.getFiscalClosureNumber();				
				obteVan.N0_FISCAL_XACT_NO = "" + ws.T_Manager.getFiscalReceiptNumber();
				// The serial number is stored wrapped in single quotes.
				obteVan.SZ_FISC_SERIAL_NO = "'" + ws.getSzFiscalSerialNumber() + "'";
			}
			// The header is serialised to JSON and handed to SendYB with code 20000.
			SendYB.execute(20000, JsonUtil.obj2json(obteVan), ws);
			SamMain.logger.info("Logging HEADER for XACT["+obteVan.N0_XACT_NO+"] TOTAL["+obteVan.N2_AMOUNT_PRICE+"]");
			this.obteVan = null;
		}
		else {
			SamMain.logger.severe("Missing header record to log. Please check code!!!!");
		}
		
	}

	/**
	 * Turns one print command into display lines appended to the manager's logreceipt; some
	 * commands add several lines and several add none. The Total case also reads and updates the
	 * payment, total and rounding state shared with sendToPrinter.
	 */
	private void traceReceipt(PrinterParms p, boolean isRT, boolean skipPrintCr, Sam_2 ws) {
		NewReceiptLines newReceiptLine = new NewReceiptLines();
		// Keep track of single line string that appends received json parameter
		String rcptLine = new String();
		String tmp = new String();

		// The merchant billing marker only logs and adds nothing to the receipt log.
		if ("<MERCHANTBILLING>".equals(p.Text)) {
			SamMain.logger.fine("  ---- Merchant Billing ----");
			return;
		}
			
		switch (p.Method) {
			case "Header":
				SamMain.logger.fine("  ---- Testata Scontrino ----");
				// Re-init roundPrinted flag
				this.roundPrinted = false;
				break;
			// For lines containing "->" the first whitespace character in the line is removed,
			// e.g. "  -> X" becomes " -> X"; double quotes become single quotes. With skipPrintCr
			// the line is traced but not logged.
			case "PrintCRSpecial":
			case "PrintCR":
				SamMain.logger.fine("  "+p.Text);
				rcptLine += p.Text;
				// Remove leading whitespace if line contains -> special character
				if (rcptLine.contains("->"))
					rcptLine = rcptLine.replaceFirst("\\s","");
				// Replace all " with ' to avoid json errors
				rcptLine = rcptLine.replaceAll("\"", "'");
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = rcptLine;
				if (!skipPrintCr)
					ws.T_Manager.logreceipt.add(newReceiptLine);
				break;
			case "PrintBarcode":
				rcptLine = "- Barcode: " + p.Text + " -- Tipo: " + p.Type;
				SamMain.logger.fine(rcptLine);
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = rcptLine;
				ws.T_Manager.logreceipt.add(newReceiptLine);
				break;
				
			// Quantities above 1000 (unless scontrinoInChiaro) add a "qty x unit price" line
			// first: Qty 3000 and Price 750 give 3 and 750/3 = 250, printed as "3  x 2,50".
			// Integer division truncates, so Qty 1500 yields 1 and the full price as unit price.
			case "Item":
				String descr = p.Descr.replaceAll("\"", "'");
				if ((p.Qty > 1000) && (!Parms.scontrinoInChiaro)) {
					SamMain.logger.fine(String.format("  %d  x %d,%02d",
							 p.Qty/1000,
							 p.Price/(p.Qty/1000)/100 , p.Price/(p.Qty/1000)%100 ));
					rcptLine = String.format("<html><tt>  %d  x %d,%02d</tt></html>",
							 p.Qty/1000,
							 p.Price/(p.Qty/1000)/100 , p.Price/(p.Qty/1000)%100 );
					newReceiptLine.type = p.RcptType;
					newReceiptLine.val = rcptLine;
					ws.T_Manager.logreceipt.add(newReceiptLine);
					newReceiptLine = new NewReceiptLines();
				}
				SamMain.logger.fine(String.format("  %27.27s   %d,%02d",descr, p.Price/100 , p.Price%100));
				// The description is padded or cut to 27 characters and the formatted amount to
				// 10, the column layout shared by the other lines.
				rcptLine = String.format("<html><tt>%-27.27s %10.10s</tt></html>",descr, formatCurrency.getFormatted(p.Price));
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = rcptLine;
				ws.T_Manager.logreceipt.add(newReceiptLine);
				break;	
			case "DiscTotal":
				SamMain.logger.fine(String.format("  %27.27s  -%d,%02d", p.Descr, Math.abs(p.Price/100), Math.abs(p.Price%100)));
				rcptLine = String.format("<html><tt>%-27.27s %10.10s</tt></html>", p.Descr, formatCurrency.getFormatted(p.Price));
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = rcptLine;
				ws.T_Manager.logreceipt.add(newReceiptLine);
				break;				
			// Only Type 2 and Type 0 are logged, each with its own message prefix and the price
			// sign flipped; other types add nothing. The padded text uses the unquoted p.Descr,
			// while only the debug log uses the quote-replaced copy.
			case "NegItem":
				String descrNeg = p.Descr.replaceAll("\"", "'");
				if (p.Type == 2) {
					SamMain.logger.fine(String.format("  " + ws.lh.getMsg(51392, 0) + " %-20.20s  -%d,%02d", descrNeg, Math.abs(p.Price/100), Math.abs(p.Price%100)));
					tmp = ws.lh.getMsg(51392, 0) + " " + p.Descr;
					rcptLine = String.format("<html><tt>%-27.27s %10.10s</tt></html>", tmp, formatCurrency.getFormatted(-p.Price));
					newReceiptLine.type = p.RcptType;
					newReceiptLine.val = rcptLine;
					ws.T_Manager.logreceipt.add(newReceiptLine);
				}
				else if (p.Type == 0) {
					SamMain.logger.fine(String.format("  " + ws.lh.getMsg(51393, 0) + "   %-20.20s    -%d,%02d", descrNeg, Math.abs(p.Price/100), Math.abs(p.Price%100)));
					tmp = ws.lh.getMsg(51393, 0) + " " + p.Descr;
					rcptLine = String.format("<html><tt>%-27.27s %10.10s</tt></html>", tmp, formatCurrency.getFormatted(-p.Price));
					newReceiptLine.type = p.RcptType;
					newReceiptLine.val = rcptLine;
					ws.T_Manager.logreceipt.add(newReceiptLine);
				}
				break;
			// Adds three lines: the tax code between two rule lines.
			case "SetPersonalTaxCode":
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = " =============================================== ";
				ws.T_Manager.logreceipt.add(newReceiptLine);
				newReceiptLine = new NewReceiptLines();
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = "  " + "\t\t" +ws.lh.getMsg(51391, 0) + " " + p.CodiceFiscale;
				ws.T_Manager.logreceipt.add(newReceiptLine);
				newReceiptLine = new NewReceiptLines();
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = " =============================================== ";
				ws.T_Manager.logreceipt.add(newReceiptLine);
				SamMain.logger.fine(" ===============================================");
				SamMain.logger.fine("  "+ "\t\t" + "Codice Fiscale " + p.CodiceFiscale);
				SamMain.logger.fine(" ===============================================");
				break;
			case "SetBusinessTaxCode":
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = " =============================================== ";
				ws.T_Manager.logreceipt.add(newReceiptLine);
				newReceiptLine = new NewReceiptLines();
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = " " + p.CodiceFiscale;
				ws.T_Manager.logreceipt.add(newReceiptLine);
				newReceiptLine = new NewReceiptLines();
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = " =============================================== ";
				ws.T_Manager.logreceipt.add(newReceiptLine);
				SamMain.logger.fine(" ===============================================");
				SamMain.logger.fine("      Partita IVA: " + p.CodiceFiscale);
				SamMain.logger.fine(" ===============================================");
				break;
			// Adds a caption line and the lottery code centred in 40 characters.
			case "SetLotteryCode":
				tmp = StringUtils.center(p.LotteryCode, 40);		
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = " Codice Lotteria oppure Codice fiscale ";
				ws.T_Manager.logreceipt.add(newReceiptLine);
				newReceiptLine = new NewReceiptLines();
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = tmp;
				ws.T_Manager.logreceipt.add(newReceiptLine);
				SamMain.logger.fine(" ===============================================");
				SamMain.logger.fine("      Codice Lotteria: " + p.LotteryCode);
				SamMain.logger.fine(" ===============================================");
				break;	
			// Builds a line but adds nothing to the receipt log.
			case "EndTrans":
				SamMain.logger.fine("  -- Fine Scontrino --");
				rcptLine = "  -- Fine Scontrino --";
				break;
			case "Subtotal":
				SamMain.logger.fine(String.format("  " + ws.lh.getMsg(51394, 0) + "                    %d,%02d",
						 (p.Price/100) , (p.Price%100) ));
				tmp = ws.lh.getMsg(51394, 0) + " ";
				rcptLine = String.format("<html><tt>%-27.27s %10.10s</tt></html>", tmp, formatCurrency.getFormatted(p.Price));
				newReceiptLine.type = p.RcptType;
				newReceiptLine.val = rcptLine;
				ws.T_Manager.logreceipt.add(newReceiptLine);
				break;
			// RT receipts log the grand total and the VAT total once per pass, then a line for
			// every payment, zero included. Non-RT receipts log the total once and only nonzero
			// payments. Every call adds p.Payment to payments.
			case "Total":
				if(isRT){
					String amtFormatted = null;
					// totalPrinted is set to true on first total detail
					if (!totalPrinted){
						amtFormatted = formatCurrency.getFormatted(p.Total);
						SamMain.logger.fine(String.format("  %-27.27s %8.8s", ws.lh.getMsg(51395, 0), amtFormatted));
						tmp = ws.lh.getMsg(51395, 0) + " ";
						rcptLine = String.format("<html><tt>%-27.27s %10.10s</tt></html>", tmp, amtFormatted);
						newReceiptLine.type = p.RcptType;
						newReceiptLine.val = rcptLine;
						ws.T_Manager.logreceipt.add(newReceiptLine);
						
//						*********** TOTALE IMPOSTE ***********
						int vatAmt;
						long vatTotalAmount = ws.T_Manager.getVatTotalAmount();
						// The long VAT total is cast to int for formatting.
						vatAmt = (int) vatTotalAmount;
						amtFormatted = formatCurrency.getFormatted(vatAmt);
						SamMain.logger.fine(String.format("  %-27.27s %8.8s",ws.lh.getMsg(51396, 0), amtFormatted));
						tmp = ws.lh.getMsg(51396, 0) + " ";
						rcptLine = String.format("<html><tt>%-27.27s %10.10s</tt></html>",tmp, amtFormatted);
						newReceiptLine = new NewReceiptLines();
						newReceiptLine.type = p.RcptType;
						newReceiptLine.val = rcptLine;
						ws.T_Manager.logreceipt.add(newReceiptLine);
						totalPrinted = true;
					}

					amtFormatted = formatCurrency.getFormatted(p.Payment);
					SamMain.logger.fine(String.format("  %-27.27s %8.8s", p.Descr, amtFormatted));
					rcptLine = String.format("<html><tt>%-27.27s %10.10s</tt></html>", p.Descr, amtFormatted);
					newReceiptLine = new NewReceiptLines();
					newReceiptLine.type = p.RcptType;
					newReceiptLine.val = rcptLine;
					ws.T_Manager.logreceipt.add(newReceiptLine);
				}
				else {
					String amtFormatted = null;
					if (!totalPrinted){
						amtFormatted = formatCurrency.getFormatted(p.Total);
						SamMain.logger.fine(String.format("  %-27.27s %8.8s",ws.lh.getMsg(51397, 0), amtFormatted));
						tmp = ws.lh.getMsg(51397, 0) + " ";
						newReceiptLine.type = p.RcptType;
						newReceiptLine.val = String.format("<html><tt>%-27.27s %10.10s</tt></html>",tmp, amtFormatted);
						ws.T_Manager.logreceipt.add(newReceiptLine);
						totalPrinted = true;
					}
					if (p.Payment != 0) {
						amtFormatted = formatCurrency.getFormatted(p.Payment);
						newReceiptLine = new NewReceiptLines();
						SamMain.logger.fine(String.format("  %-27.27s %8.8s", p.Descr, amtFormatted));
						newReceiptLine.type = p.RcptType;
						newReceiptLine.val = String.format("<html><tt>%-27.27s %10.10s</tt></html>", p.Descr, amtFormatted);
						ws.T_Manager.logreceipt.add(newReceiptLine);
					}
				}
				payments += p.Payment;

				// With RT, rounding tenders are logged once per receipt, as an absolute value when
				// bl_log_round_with_abs_value is set. A change line is added once the payments
				// exceed total plus rounding: Total 1000, rounding 0 and payments 2000 give 2000 >
				// 1000, so the sum of change tenders is printed if it is nonzero.
				if (ws.isRTConfigured()) {
					int roundAmt = getRounding(ws);
					// Print rounding only once per receipt
					if ((roundAmt != 0) && (!roundPrinted)) {
						String szRoundDescr = "Arrotondamento";
						// Try to get description from rounding tender
						TenderRecord tr = ws.T_Manager.getTenderForRounding();
						newReceiptLine = new NewReceiptLines();
						if (tr != null)
							szRoundDescr = tr.sz_default_descr;
						// Print rounding tender always with positive value
						int roundLogAmt = roundAmt;
						if (ws.deviceOptions.bl_log_round_with_abs_value)
							roundLogAmt = Math.abs(roundAmt);
						String amtFormatted = formatCurrency.getFormatted(roundLogAmt);
						SamMain.logger.fine(String.format("  %s          %10s", szRoundDescr, amtFormatted));
						newReceiptLine.type = p.RcptType;
						newReceiptLine.val = String.format("<html><tt>%-27.27s %10.10s</tt></html>", szRoundDescr, amtFormatted);
						ws.T_Manager.logreceipt.add(newReceiptLine);
						// Set to do not print again roundings
						this.roundPrinted = true;
					}
				
					// print change only if payment received is greater than transaction total
					if (payments > (p.Total + roundAmt)) {
						int change = getChange(ws);
						if (change != 0 ) {
							newReceiptLine = new NewReceiptLines();
							String amtFormatted = formatCurrency.getFormatted(change);
							SamMain.logger.fine(String.format("  " + ws.lh.getMsg(51398, 0) + "                         %s", amtFormatted));
							tmp = ws.lh.getMsg(51398, 0) + " ";
							newReceiptLine.type = p.RcptType;
							newReceiptLine.val = String.format("<html><tt>%-27.27s %10.10s</tt></html>", tmp, amtFormatted);
							ws.T_Manager.logreceipt.add(newReceiptLine);
						}
					}
				}
				break;
			case "Cancel":
				SamMain.logger.fine("  ---- Scontrino Annullato ----");
				break;
			case "StartNonFiscal":
				SamMain.logger.fine("  ---- Inizio Scontrino NON Fiscale ----");
				break;
			case "EndNonFiscal":
				SamMain.logger.fine("  ---- Fine Scontrino NON Fiscale ----");
				break;
			case "Back2ST":
			case "Start2ST":
			case "End2ST":
				break;
			// Unknown methods are only logged as a warning and leave the receipt log untouched.
			default:
				SamMain.logger.warning("Not implemented method = " + p.Method + ", Value = " + p.Descr);
		}
		return;
	}
	
	
	/**
	 * Sums the amounts of non-voided tenders whose type the manager marks as rounding, looking
	 * only at the first getTenderCount entries. Returns 0 when there are none; e.g. rounding
	 * tenders of 2 and -1 give 1.
	 */
	private int getRounding(Sam_2 ws){
		int e;
		TenderRecord[] tnd = ws.T_Manager.getTenderArray();
		int roundAmt=0;
		for(e=0;e<ws.T_Manager.getTenderCount();e++) {
			if((ws.T_Manager.isRoundingTender(tnd[e].tender_type)) && (tnd[e].bVoided == false)) {
				roundAmt += tnd[e].amount;
			}
		}
		return roundAmt;
	}
	
	/**
	 * Sums the amounts of non-voided tenders flagged bIsChange among the first getTenderCount
	 * entries; returns 0 when none match.
	 */
	private int getChange(Sam_2 ws){
		int e;
		TenderRecord[] tnd = ws.T_Manager.getTenderArray();
		int changeAmt=0;
		for(e=0;e<ws.T_Manager.getTenderCount();e++) {
			if((tnd[e].bIsChange == true) && (tnd[e].bVoided == false)) {
				changeAmt += tnd[e].amount;
			}
		}
		return changeAmt;
	}

	/**
	 * Feeds every stored command to an HtmlReceipt created with "COMANDA" and emails the result;
	 * an empty list returns before any receipt is created.
	 */
	void comandaEmail(Sam_2 ws) {
		
		if (receiptLine.size() == 0) {
			SamMain.logger.info("### No ReceiptDetails to email");
			return;
		}
		
		HtmlReceipt hRcpt = new HtmlReceipt("COMANDA");

		for (PrinterParms p : receiptLine) {
			SamMain.logger.info("Key = " + p.Method + ", Value = " + p.Descr);
			hRcpt.send(p, ws);
		}
		hRcpt.email(ws);
	}
	
}
