/*
 * Handles printer events that arrive as JSON, and tracks printer health in static state that every
 * session passed in shares. Each handler reads the "parms" node and passes values to the session
 * or its T_Manager. statusUpdate and currStatus decode a status bitmask into prnErr, then call
 * showPrnErrStatus and cleanErrorStatus to update the GUI. errorShown and lastPrnStatus keep the
 * same notice from being sent again. isFiscal runs at configuration: it sets the fiscal and RT
 * flags, may force rounding, creates the RT server once, and, for a fiscal printer, queries
 * closure, serial and current status under a lock.
 */
package Sam;

import argo.format.JsonFormatter;
import argo.format.PrettyJsonFormatter;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.JhimConfig;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.ServerRT;

import java.util.ArrayList;

import jhim.JhimConstants;

import json.JsonMessage;

import jwebsocket.ParmVal;

import rtexceptions.CyviRelException;
import rtexceptions.CyviRelTypeUnknownException;

import peldeTra.BoolStatus;

public class PrinterEvent implements JhimConstants, MsgConstants {

	/**
	 * True while the last decoded status had bit 31 clear or any of bits 0x1, 0x4, 0x10 or 0x40
	 * set; endTransResult also sets it after a fiscal error.
	 */
	public static boolean prnErr = false;
	/**
	 * Set once showPrnErrStatus gets past its prnErr check; cleared by cleanErrorStatus or by the
	 * recovery branch of statusUpdate.
	 */
	private static boolean errorShown = false;
	/**
	 * Integer.MIN_VALUE is 0x80000000, so a fresh state decodes as online with no error bits.
	 */
	public static int prnStatus = Integer.MIN_VALUE;
	/**
	 * Starts at -1 so that the first currStatus comparison does not match the initial prnStatus.
	 */
	private static int lastPrnStatus = -1;
	/**
	 * Filled by currStatus when ErrLev is not 1, and nulled by cleanErrorStatus.
	 */
	public static String szErrDescr = null;
	public static boolean bUpdatePrtErr = false;
	public static boolean bWaitingEndTransResult = false;
	
	/**
	 * szErrDescr is not touched here; cleanErrorStatus clears it.
	 */
	public static void resetAllProperties() {
		prnErr = false;
		prnStatus = Integer.MIN_VALUE;		// only the online bit set
		errorShown = false;
		lastPrnStatus = -1;
		bUpdatePrtErr = false;
		bWaitingEndTransResult = false;
	}
	
	public static void isFiscal (JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		boolean isFiscal;
		try {
			// argo throws IllegalArgumentException for a missing field, so an absent flag counts
			// as false.
			isFiscal = jsonParms.getBooleanValue("fiscal");
		} catch (IllegalArgumentException e) {
			MainElvis.logger.warning("Missing 'fiscal' field inside JSON!");
			isFiscal = false;
		}
		tsc.setIsFiscalPrinter(isFiscal);
		MainElvis.logger.config("Fiscal Printer configuration is "+isFiscal);

		boolean isServerRT;
		try {
			isServerRT = jsonParms.getBooleanValue("rt");
		} catch (IllegalArgumentException e) {
			MainElvis.logger.warning("Missing 'rt' field inside JSON!");
			isServerRT = false;
		}
		
		// With scontrinoInChiaro the session is marked RT-configured even if "rt" is false, but
		// the rest of this method still uses the local isServerRT.
		if (Parms.scontrinoInChiaro) {				// se GENERO lo scontrino in chiaro sul pos 
			tsc.setRTConfigured(true);
		} else { 
			tsc.setRTConfigured(isServerRT);
		}

		MainElvis.logger.config("RT configuration is "+isServerRT);

		// se è fiscale e RT configurati
		if (isServerRT && isFiscal) {

			// force math rounding unless rounding is disabled
			if ( !Parms.paymentRoundMode.equalsIgnoreCase("none")){
				// Runs only when both RT and fiscal are set and the mode is not "none"
				// (case-insensitive); for example, a mode of "up" is replaced by "math" with value
				// 5.
				MainElvis.logger.config("Since RT configuration is true and Rounding is "+Parms.paymentRoundMode+" FORCE rounding to "+"math");
				Parms.paymentRoundMode =  "math";
				Parms.paymentRoundVal =  5;
			}

		}

		if (isServerRT) {
			// The RT server is built once and kept in SamMain.srt; later calls with rt set reuse
			// it.
			if (SamMain.srt == null) {
				try {
					SamMain.srt = new ServerRT(tsc.getCyviRelType()) ;
				} catch (CyviRelTypeUnknownException e) {
					MainElvis.logger.warning(e.getMessage());
					// An unknown RT server type clears only the local flag. The session keeps the
					// fiscal value set above, but the fiscal queries are skipped and the serial
					// becomes 9999. An CyviRelException is only logged and leaves isFiscal
					// unchanged.
					isFiscal = false;
				} catch (CyviRelException e) {
					BaseElvis.logger.logException(e);
				}
			}
		}
		
		// Closure number, then serial number, then current status; the Z-read check comes last,
		// after the lock is released.
		if (isFiscal) {
			MainElvis.logger.config("Get fiscal closure number ...");
			tsc.T_Manager.getFiscalClosureNumber(true, tsc);
			
			MainElvis.logger.config("Get fiscal serial number ...");
			tsc.T_Manager.getFiscalSerialNumber(true, tsc);

			// Lock.GetLock must return 1; on any other value the method returns at once and also
			// skips checkZReadRequired.
			if (Lock.GetLock(tsc) != 1) {
				SamMain.logger.warning("GetLock failed! NOT possible to get Printer Status");
				return;
			}
			// Builds the JHIM "Printer"/"currStatus" message while the lock is held; the lock is
			// released right after.
			new JsonMessage("JHIM"," ", null, null, "Printer", "currStatus", 1, null, tsc);
			Lock.release("PrinterEvent.isFiscal()", tsc);

			tsc.T_Manager.checkZReadRequired(true);

		} else {
			// A session that is not fiscal, or whose RT type is unknown, gets serial "9999"
			// instead of a queried one.
			tsc.setFiscalSerialNumber("9999");
		}
	}

	public static void cancelResult(JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		// A missing "error" field, or a number text that is not an integer, throws out of this
		// handler.
		int error = Integer.parseInt(jsonParms.getNumberValue("error"));
		tsc.T_Manager.setFiscalCancelResult(error);
	}

	public static void endTransResult(JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		String szErr = jsonParms.getStringValue("ErrDescr");
		// ErrDescr, FiscErr and ExtendedErr are required; only FiscTot and ReceiptNum have a
		// fallback.
		int fErr = Integer.parseInt(jsonParms.getNumberValue("FiscErr"));
		int extErr = Integer.parseInt(jsonParms.getNumberValue("ExtendedErr"));
		int fiscTot = 0;
		int rcptNum = 0;
		try {
			// NumberFormatException is an IllegalArgumentException, so a fractional total such as
			// "12.5" is also replaced by 0.
			fiscTot = Integer.parseInt(jsonParms.getNumberValue("FiscTot"));
		} catch (IllegalArgumentException e) { MainElvis.logger.warning("Missing FiscTot field, set it to 0"); fiscTot = 0; }
		try {
			rcptNum = Integer.parseInt(jsonParms.getNumberValue("ReceiptNum"));
		} catch (IllegalArgumentException e) {MainElvis.logger.warning("Missing ReceiptNum field, set it to 0"); rcptNum = 0; }
		
		MainElvis.logger.info("FiscErr="+fErr+", ExtErr="+extErr+", szErr="+szErr+", Fisc. Tot="+fiscTot+" Rcpt.Num.="+rcptNum);
		
		// Stored before any dialog is sent, so the session sees the result even on error.
		tsc.endTransResult = fErr;

		// Show a warning dialog
		if (fErr != 0) {					
			ArrayList<ParmVal> pArray = new ArrayList<ParmVal>();
			// Closes any open info dialog first, so that the error dialog is opened on a clear
			// screen.
			tsc.jsonFactory.sendJson("GUI","INFO_DIALOG_CLOSE", null, null, null, 0, tsc);
			// Inform the user by opening a Dialog
			pArray.add(new ParmVal("Title",tsc.lh.getMsg(50191, 0)));
			pArray.add(new ParmVal("Info1", tsc.lh.getMsg(50192, 0)));
			pArray.add(new ParmVal("Info2", szErr));
			pArray.add(new ParmVal("Info3", tsc.lh.getMsg(50193, 0)));
			// A non-fiscal printer gets a close button with the INFO_DIALOG_CLOSE callback; a
			// fiscal one gets an empty button and callback NONE.
			if (!tsc.isFiscalPrinter()) {
				pArray.add(new ParmVal("Button", tsc.lh.getMsg(50194, 0)));
				pArray.add(new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
			} else {
				// Se stampante fiscale vado avanti!!!
				pArray.add(new ParmVal("Button", "")); 
				pArray.add(new ParmVal("Callback","NONE"));
			}
			JsonObjectNodeBuilder parm = tsc.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
			tsc.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, tsc);
			// Marks a printer error, so the next showPrnErrStatus goes past its first check until
			// a status event clears it.
			prnErr = true;
			MainElvis.logger.warning("==>> Opened Dialog with title "+tsc.lh.getMsg(50191, 0)+" and error is "+szErr);
		} else {
			// Totals and receipt number are stored only on success; a failed transaction leaves
			// the previous values.
			tsc.T_Manager.setFiscalPrinterTotal(fiscTot);
			tsc.T_Manager.setFiscalReceiptNumber(rcptNum);
		}
	}

	/**
	 * Sets the same value as zReadRequired, but reads the field "zReadReq" instead of
	 * "zReadRequired".
	 */
	public static void zReadRequiredResp(JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		int zReadReq = Integer.parseInt(jsonParms.getNumberValue("zReadReq"));
		tsc.T_Manager.setzReadRequired(zReadReq);
	}

	public static void fiscalGrandTotal(JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		int gTot = Integer.parseInt(jsonParms.getNumberValue("FiscGrandTot"));
		tsc.T_Manager.setFiscalPrinterGrandTotal(gTot);
	}

	public static void fiscalTotal(JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		int fTot = Integer.parseInt(jsonParms.getNumberValue("FiscTot"));
		tsc.T_Manager.setFiscalPrinterTotal(fTot);
	}

	public static void numClosures(JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		int nClos = Integer.parseInt(jsonParms.getNumberValue("numClosures"));
		MainElvis.logger.info("Current Closure Number: "+nClos);
		// Stored on the session itself rather than on T_Manager.
		tsc.setFiscalClosureNumber(nClos);
	}

	public static void dailyClos(JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		String szResult = jsonParms.getStringValue("result");
		MainElvis.logger.info("Daily Closure result: "+szResult);
		tsc.T_Manager.setSzDailyClosResult(szResult);
	}

	public static void serialNumber(JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		String sernum = jsonParms.getStringValue("serialNumber");
		MainElvis.logger.info("Printer Serial Number: "+sernum);
		tsc.setFiscalSerialNumber(sernum);
	}

	public static void fiscReceiptNum(JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		int rcptNum = Integer.parseInt(jsonParms.getNumberValue("receiptNum"));
		tsc.T_Manager.setFiscalReceiptNumber(rcptNum);
	}

	public static void nonFiscReceiptNum(JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		int nfrcptNum = Integer.parseInt(jsonParms.getNumberValue("nfReceiptNum"));
		tsc.T_Manager.setNonFiscalReceiptNumber(nfrcptNum);
	}

	public static void zReadRequired(JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		int zreadReq = Integer.parseInt(jsonParms.getNumberValue("zReadRequired"));
		tsc.T_Manager.setzReadRequired(zreadReq);
	}

	public static void printerName(JsonRootNode root, Sam_2 tsc) {
		
	}
	
	public static void directIOOccurred(JsonRootNode root, Sam_2 tsc) {
	}

	/**
	 * show the current printer error on the GUI
	 * @param ws the session to notify
	 * @return true if a printer error is shown
	 */
	public static boolean showPrnErrStatus(Sam_2 ws) {
		// With no error, any shown message is replaced by the checking notice and false is
		// returned.
		if (!prnErr) {
			// no dialog needed
			cleanErrorStatus(ws);
			return prnErr;
		}
		
		// printer error present in prnStatus
		cleanErrorStatus(ws);
		errorShown = true;

		// Checks run in priority order and only the first match is reported. For example,
		// 0x80000005 (online, bits 0x4 and 0x1) reports paper end but not cover open. If no bit
		// matches, as after an endTransResult error, false is returned but errorShown stays true.
		if ((prnStatus & 0x80000000) == 0) {
			MainElvis.logger.severe("Status: Printer offline");
			// warn user
			ws.jsonFactory.sendJson("GUI","XACTINFO", 
					ws.jsonFactory.BuildParms(new ParmVal("Title", "Errore stampante"),
							new ParmVal("Val", "Printer offline"),
							new ParmVal("Type", "_prtStatus")), null, null, 0, ws);
			return prnErr;
		}

		if ((prnStatus & 4) != 0) {
			MainElvis.logger.severe("Status: End of receipt paper "+prnStatus+","+4+","+(prnStatus & 4));
			// warn user
			ws.jsonFactory.sendJson("GUI","XACTINFO", 
					ws.jsonFactory.BuildParms(new ParmVal("Title", "Errore stampante"),
							new ParmVal("Val", "Paper end or Cover Open"),
							new ParmVal("Type", "_prtStatus")), null, null, 0, ws);
			return prnErr;
		}

		// Journal end and slip end are only logged; no GUI message is sent, although errorShown is
		// already true.
		if ((prnStatus & 0x10) != 0) {
			MainElvis.logger.severe("Status: End of journal paper");
			return prnErr;
		}

		if ((prnStatus & 0x40) != 0) {
			MainElvis.logger.severe("Status: End of slip paper");
			return prnErr;
		}
		
		if ((prnStatus & 1) != 0) {
			MainElvis.logger.severe("Status: Printer cover open");
			// warn user
			ws.jsonFactory.sendJson("GUI","XACTINFO", 
					ws.jsonFactory.BuildParms(new ParmVal("Title", "Errore stampante"),
							new ParmVal("Val", "Coover Open"),
							new ParmVal("Type", "_prtStatus")), null, null, 0, ws);		
			return prnErr;
		}
		
		// printer seems ok
		return false;
	}
	
	public static void statusUpdate(JsonRootNode root, Sam_2 tsc) {

		// Status updates are ignored entirely unless a fiscal printer is configured.
		if (!JhimConfig.bFiscalPrinterConfigured){
			return;
		}

		JsonNode jsonParms = root.getNode("parms");

		try{
			// If the field is missing or unparsable, the pretty-printed message is logged and the
			// previous status is kept.
			prnStatus = Integer.parseInt(jsonParms.getNumberValue("PrinterStatus"));
			MainElvis.logger.fine(String.format("prnStatus = x%X (%d) - lastPrnStatus = x%X (%d)", prnStatus, prnStatus,lastPrnStatus,lastPrnStatus));
		}catch(Exception e){
			JsonFormatter JSON_FORMATTER = new PrettyJsonFormatter();
			BaseElvis.logger.warning("NOT EXPECTED JsonNode="+JSON_FORMATTER.format(root));
			SamMain.logger.logException(e);
			prnStatus = lastPrnStatus;
		}
		
		lastPrnStatus = prnStatus;

		// offline or any error flag set -> error
		if (((prnStatus & 0x80000000) == 0) || 
				((prnStatus & 4) != 0) ||
				((prnStatus & 0x10) != 0) ||
				((prnStatus & 0x40) != 0) ||
				((prnStatus & 1) != 0)) {

			BoolStatus s = new BoolStatus();
			// Unlike showPrnErrStatus, this text lists every set condition; for example,
			// 0x00000004 gives "Printer Offline -  Carta finita -".
			String szErrOccurred = "";

			if ((prnStatus & 0x80000000) == 0) {
				szErrOccurred = "Printer Offline - ";
			}
			if ((prnStatus & 4) != 0) {
				szErrOccurred += " Carta finita -";
			}
			if ((prnStatus & 0x10) != 0) {
				szErrOccurred += " Giornale finito -";
			}
			if ((prnStatus & 0x40) != 0) {
				szErrOccurred += " Slip vuoto -";
			}
			if ((prnStatus & 1) != 0) {
				szErrOccurred += " Coperchio Aperto -";
			}
			
			MainElvis.logger.severe(String.format("Statuspdate: Error from printer: 0x%x - error is %s", prnStatus, szErrOccurred));
			prnErr = true;
			s.status = prnErr;
			MainElvis.logger.info("isFiscalPrinter: "+tsc.isFiscalPrinter());
			// Called on every update while in error, so the GUI notice is cleared and sent again
			// each time.
			showPrnErrStatus(tsc);
			new JsonMessage("GUI","SET_JHIM_WARNING", null, null, null, null, 0, s, tsc);
			
		} else {
			
			// NO MORE ERROR present		
			if ( prnErr && errorShown) {
				// A recovery notice is sent only when an error was both flagged and shown, so a
				// silent error produces no "Printer ok".
				BoolStatus s = new BoolStatus();
				s.status = false;   // NO ERRORS
				
				tsc.jsonFactory.sendJson("GUI","XACTINFO", 
						tsc.jsonFactory.BuildParms(new ParmVal("Val", "Printer ok"),
								new ParmVal("Type", "_prtStatus")), null, null, 0, tsc);

				new JsonMessage("GUI","SET_JHIM_WARNING", null, null, null, null, 0, s, tsc);
				errorShown = false;
			}
			MainElvis.logger.info(String.format("Statuspdate: printer error solved 0x%x", prnStatus));
			// Cleared whether or not a recovery notice was sent.
			prnErr = false;
			// PAPER LOW!
			if (tsc.isFiscalPrinter()) {
				// The paper-low bit 0x2 is not counted as an error; it only drives the separate
				// paper-low flag, and only for a fiscal printer.
				BoolStatus s = new BoolStatus();
				s.status = false;
				if ((prnStatus & 2) != 0) {
					s.status = true;
					MainElvis.logger.warning("Sending paper low alert to GUI");
				} else {
					MainElvis.logger.warning("Sending paper OK");
				}
				new JsonMessage("GUI","SET_JHIM_PAPERLOW", null, null, null, null, 0, s, tsc);
				
				// prnErr is false here, so this call only replaces any shown notice with the
				// checking text and returns false.
				showPrnErrStatus(tsc);
			}
			
		}
	}

	/**
	 * clean the error status printer on the display
	 * and reset the error description 
	 * @param tsc the session to notify
	 */
	public static void cleanErrorStatus(Sam_2 tsc) {
		// The GUI is touched only when a notice is currently shown; szErrDescr is cleared in any
		// case.
		if (errorShown) {
			// erase the last error
			tsc.jsonFactory.sendJson("GUI","XACTINFO", 
					tsc.jsonFactory.BuildParms(new ParmVal("Val", "Checking printer status..."),
							new ParmVal("Type", "_prtStatus")), null, null, 0, tsc);	
			errorShown = false;
		}
		szErrDescr = null;
	}

	public static void reset(JsonRootNode root, Sam_2 tsc) {
		// Only logs and informs the GUI; no printer state is reset.
		MainElvis.logger.warning("Received printer reset from JHIM!!!");
		
		// give some feedback to the user 
			tsc.jsonFactory.sendJson("GUI","XACTINFO", 
					tsc.jsonFactory.BuildParms(new ParmVal("Val", "Reset printer..."),
							new ParmVal("Type", "_prtStatus")), null, null, 0, tsc);	
	}
	
	public static void outPutComplete(JsonRootNode root, Sam_2 tsc) {
	}

	public static void errorOccurred(JsonRootNode root, Sam_2 tsc) {
		
	}

	/**
	 * Unlike statusUpdate, this handler has no configuration check and no fallback when
	 * PrinterStatus is missing or unparsable.
	 */
	public static void currStatus(JsonRootNode root, Sam_2 tsc) {
		JsonNode jsonParms = root.getNode("parms");
		prnStatus = Integer.parseInt(jsonParms.getNumberValue("PrinterStatus"));
		int errLev = Integer.parseInt(jsonParms.getNumberValue("ErrLev"));
		// ErrString is read only when ErrLev is not 1; otherwise szErrDescr keeps its value.
		if (errLev != 1)
			szErrDescr = jsonParms.getStringValue("ErrString");

		// BIT - 31 - Printer Online
		if (((prnStatus & 0x80000000) == 0) || 
			((prnStatus & 4) != 0) ||
			((prnStatus & 0x10) != 0) ||
			((prnStatus & 0x40) != 0) ||
			((prnStatus & 1) != 0)) {
			MainElvis.logger.severe("Status: Error from printer: "+prnStatus+" - (x"+String.format("%x", prnStatus)+")");
			prnErr = true;
		} else {
			MainElvis.logger.info("Status: Printer error SOLVED: "+prnStatus+" - (x"+String.format("%x", prnStatus)+")");
			prnErr = false;
		}

		// Skips the GUI when the status is unchanged and a notice is already up; two identical
		// 0x80000004 reports in a row show once. lastPrnStatus is updated only after this check.
		if ( (prnStatus == lastPrnStatus) && errorShown )
			return;			// stessa situazione già vista 
		
		lastPrnStatus = prnStatus;
		showPrnErrStatus(tsc);	
	}
}
