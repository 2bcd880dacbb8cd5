package Sam;
import Obtevan.Rdb_log_fisc;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import json.JsonMessage;
import json.JsonUtil;

import jwebsocket.ParmVal;

public class TransactionManager  implements Cloneable, MsgConstants  {
	
	Date date = new Date();
	SimpleDateFormat simpleDateformat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	
	
	/**
	 * "n/a" means no daily closure answer has arrived yet. The Z-read wait loop depends on this
	 * value.
	 */
	private String szDailyClosResult = "n/a";
	private int originalXact=0;
	private int originalAmount = -1;
	
	//##
	//## DAILY FISCAL CLOSURE STUFF
	//##
	private int  fiscalPrinterTotal = -1;
	private int  fiscalReceiptNumber = -1;
	private int  nonFiscalReceiptNumber = -1;
	private int  fiscalPrinterGrandTotal = -1;
	
	
	
	private boolean executeZread(boolean bl_show_gui,Sam_2 ws) {
		
		FormatCurrency fc = new FormatCurrency();
		String currAmt = "0.00";
		JsonObjectNodeBuilder parm;
		
		//##
		//## EXECUTE Z-READ
		//##
		
		if (!bl_show_gui)
			SamMain.logger.info("######### Z-READ-AUTO Executing ########## ");
		
		if (bl_show_gui) {
		parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
				new ParmVal("Image",""),
				new ParmVal("Info1",ws.lh.getMsg(50085, 0)),
				new ParmVal("Info2",ws.lh.getMsg(50086, 0)),
				new ParmVal("Info3",""),
				new ParmVal("Button",""),
				new ParmVal("Callback",ws.lh.getMsg(50087, 0)));
				ws.jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN", parm ,"Dialog", "InfoDialogOpen",0, ws);
		}
		
		if (!bl_show_gui)
			SamMain.logger.info("######### Z-READ-AUTO getFiscalTotal ########## ");
			
		ws.T_Manager.getFiscalTotal(false,ws);
		SamMain.logger.info("##### fiscalPrinterTotal: "+fiscalPrinterTotal);
			
		// -1 is the initial value and means no printer total was stored. The check reads this
		// object's field, not one on ws.T_Manager.
		if (fiscalPrinterTotal == -1) {
			SamMain.logger.info("##### QUIT!");
			return false;
		}
		
		currAmt = fc.getFormatted(fiscalPrinterTotal);
		if (bl_show_gui) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
			new ParmVal("Image",""),
			new ParmVal("Info1",ws.lh.getMsg(50088, 0)),
			new ParmVal("Info2",ws.lh.getMsg(50086, 0)),
			new ParmVal("Info3",ws.lh.getMsg(50089, 0)+currAmt),
			new ParmVal("Button",""),
			new ParmVal("Callback",ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_UPDATE", parm ,"Dialog", "InfoDialogUpdate",0, ws);
		}
		
		// Logged before the refresh on the next line, so this shows the previously held closure
		// number.
		SamMain.logger.info("##### fiscalClosure: "+ws.getFiscalClosureNumber());
		ws.T_Manager.getFiscalClosureNumber(false,ws);
		
		if (bl_show_gui) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
			new ParmVal("Image",""),
			new ParmVal("Info1",ws.lh.getMsg(50090, 0)),
			new ParmVal("Info2",ws.lh.getMsg(50086, 0)),
			new ParmVal("Info3",ws.lh.getMsg(50089, 0)+currAmt+ws.lh.getMsg(50091, 0)+ws.getFiscalClosureNumber()),
			new ParmVal("Button",""),
			new ParmVal("Callback",ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_UPDATE", parm ,"Dialog", "InfoDialogUpdate",0, ws);
		}
		
		ws.T_Manager.getFiscalSerialNumber(false,ws);
		SamMain.logger.info("##### fiscalSerialNumber: "+ws.getSzFiscalSerialNumber());
		
		if (bl_show_gui) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
			new ParmVal("Image",""),
			new ParmVal("Info1",ws.lh.getMsg(50092, 0)),
			new ParmVal("Info2",ws.lh.getMsg(50086, 0)),
			new ParmVal("Info3",ws.lh.getMsg(50089, 0)+currAmt+" #Clos "+ws.getFiscalClosureNumber()+" S/N "+ws.getSzFiscalSerialNumber()),
			new ParmVal("Button",""),
			new ParmVal("Callback",ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_UPDATE", parm ,"Dialog", "InfoDialogUpdate",0, ws);
		}

		ws.T_Manager.getFiscalReceiptNumber(false,ws);
		SamMain.logger.info("##### fiscalReceiptNumber: "+fiscalReceiptNumber);
		
		if (bl_show_gui) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
			new ParmVal("Image",""),
			new ParmVal("Info1",ws.lh.getMsg(50093, 0)),
			new ParmVal("Info2",ws.lh.getMsg(50086, 0)),
			new ParmVal("Info3",ws.lh.getMsg(50089, 0)+currAmt+" #Clos "+ws.getFiscalClosureNumber()+" S/N "+ws.getSzFiscalSerialNumber()+" #SF "+fiscalReceiptNumber),
			new ParmVal("Button",""),
			new ParmVal("Callback",ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_UPDATE", parm ,"Dialog", "InfoDialogUpdate",0, ws);
		}
		
		ws.T_Manager.getNonFiscalReceiptNumber(false,ws);
		SamMain.logger.info("##### nonFiscalReceiptNumber: "+nonFiscalReceiptNumber);
		
		if (bl_show_gui) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
			new ParmVal("Image",""),
			new ParmVal("Info1",ws.lh.getMsg(50094, 0)),
			new ParmVal("Info2",ws.lh.getMsg(50086, 0)),
			new ParmVal("Info3",ws.lh.getMsg(50089, 0)+currAmt+" #Clos "+ws.getFiscalClosureNumber()+" S/N "+ws.getSzFiscalSerialNumber()+" #SF "+fiscalReceiptNumber+" #SNF "+nonFiscalReceiptNumber),
			new ParmVal("Button",""),
			new ParmVal("Callback",ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_UPDATE", parm ,"Dialog", "InfoDialogUpdate",0, ws);
		}	
		
		//##
		//## DAILY INITIALIZATION
		//##
		SamMain.logger.info("######### Request for Daily Closure ##########");
		// Resets the result before the DailyClos request so the wait below sees only the new
		// answer. A leftover "OK" or "KO" would end the wait at once. The loop reads this object's
		// field, so this works only when ws.T_Manager is this instance.
		ws.T_Manager.setSzDailyClosResult("n/a");
		new JsonMessage("JHIM", " ", null, null, "Printer", "DailyClos",1,null, ws);

		//Wait max 30 seconds then go ahead...
		long endWait = Calendar.getInstance().getTimeInMillis()+30000;
		
		SamMain.logger.info("######### WAIT DAILY CLOSE START ##########");
		// Busy-waits while pumping the session's message spooler, since the printer's answer can
		// only arrive through it. The wait ends on any result other than "n/a", when the session
		// stops, or after 30 s.
		while (("n/a".equalsIgnoreCase(szDailyClosResult))  && !ws.isStopped()){
			ws.messageSpooler.execute(); // read telegram scheduled for session
			if (endWait < Calendar.getInstance().getTimeInMillis()) {
				break;
			}
		}//WEND
		
		if (bl_show_gui) {
			SamMain.logger.info("######### WAIT DAILY CLOSE END ########## result "+szDailyClosResult);
		} else {
			SamMain.logger.info("######### WAIT DAILY CLOSE END ########## result "+szDailyClosResult);
		}
		
		// Only an explicit "KO" aborts. After a timeout the result is still "n/a", so the closure
		// goes on and "n/a" is shown in the final dialog.
		if ("KO".equalsIgnoreCase(szDailyClosResult))
			return false;

		ws.T_Manager.getFiscalGrandTotal(ws);

		if (bl_show_gui) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
			new ParmVal("Image",""),
			new ParmVal("Info1",ws.lh.getMsg(50095, 0)),
			new ParmVal("Info2",ws.lh.getMsg(50096, 0)),
			new ParmVal("Info3",ws.lh.getMsg(50089, 0)+currAmt+" #Clos "+ws.getFiscalClosureNumber()+" S/N "+ws.getSzFiscalSerialNumber()+" #SF "+fiscalReceiptNumber+" #SNF "+nonFiscalReceiptNumber+" Result "+szDailyClosResult),
			new ParmVal("Button",ws.lh.getMsg(30, 0)),
			new ParmVal("Callback","INFO_DIALOG_CLOSE"));
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_UPDATE", parm ,"Dialog", "InfoDialogUpdate",0, ws);
		}
	
		return true;
	}
	
	
	public void performDailyClosure(boolean vw_gui_messages,Sam_2 ws) {
		JsonObjectNodeBuilder parm;
		
		if (!vw_gui_messages) {
			SamMain.logger.info("######### Z-READ-AUTO STARTED ########## ");
			SamMain.logger.info("######### WAIT JHIM READY ########## ");
			//## WAIT FOR JHIM READY message
			while (ws.getNoJhim()){
				ws.messageSpooler.execute(); // read telegram scheduled for session
			}
			SamMain.logger.info("######### JHIM READY ########## show gui"+vw_gui_messages);
		}
		
		//chiedo conferma sull'operazione
		if (vw_gui_messages && !ws.AreYouSure(ws.lh.getMsg(50070, 0), ws.lh.getMsg(50071, 0))){
			SamMain.logger.warning("User "+ws.userId+" has stopped daily closure!");
			return;
		}
		
		SamMain.logger.info("######### Z-READ-AUTO Try to lock jhim ########## ");
		//## REQUEST LOCK TO EXECUTE
		if (Lock.GetLock(ws) !=1) {
			
			if (vw_gui_messages) {
				parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
				new ParmVal("Image","warning.png"),
				new ParmVal("Info1",ws.lh.getMsg(50097, 0)),
				new ParmVal("Info2",ws.lh.getMsg(50098, 0)),
				new ParmVal("Info3",ws.lh.getMsg(50099, 0)),
				new ParmVal("Button",ws.lh.getMsg(30, 0)),
				new ParmVal("Callback","INFO_DIALOG_CLOSE"));
				ws.jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN", parm ,"Dialog", "InfoDialogOpen",0, ws);
			}
			
			Lock.release(this.getClass().getCanonicalName(),ws);
			
			if (!vw_gui_messages) {
				SamMain.logger.info("######### Z-READ-AUTO FAILED TO LOCK JHIM ########## ");
			}
			
			DailyFiscalClosure.quitLoop();
			
			return;
		}
		
		SamMain.logger.info("######### Z-READ-AUTO CALL executeZread ########## ");
		
		// Without JHIM, a non-fiscal Z report supplies the total and the method returns before any
		// closure record is logged.
		if (ws.getNoJhim()) {
			ZReadNonFiscal zread = new ZReadNonFiscal(ws);
			fiscalPrinterTotal = zread.generateZReadReport();
			
			//## OPEN CASHDRAWER ON DAILY CLOSURE
			if (ws.deviceOptions.bl_open_drawer_eod && (ws.getNoJhim()==false)) {
				Drawer drw = new Drawer();
				if (Lock.GetLock(ws) ==1) {
					drw.Open(false,ws);
					Lock.release(this.getClass().getCanonicalName(),ws);
				} else {
					SamMain.logger.warning("GetLock failed! ReadFiscalGrandTotal message NOT sent to JHIM");
				}
			}//ENFI 
			return;
		}
		
		//## EXECUTE Z-READ if possible
		if (ws.isFiscalPrinter()) {
			if (!executeZread(vw_gui_messages,ws)) {
				if (vw_gui_messages) {
					parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
					new ParmVal("Image","warning.png"),
					new ParmVal("Info1",ws.lh.getMsg(50100, 0)),
					new ParmVal("Info2",ws.lh.getMsg(50101, 0)),
					new ParmVal("Info3",ws.lh.getMsg(50099, 0)),
					new ParmVal("Button",ws.lh.getMsg(30, 0)),
					new ParmVal("Callback","INFO_DIALOG_CLOSE"));
					ws.jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN", parm ,"Dialog", "InfoDialogOpen",0, ws);
				}
				Lock.release(this.getClass().getCanonicalName(),ws);
				DailyFiscalClosure.quitLoop();
				return;	
			}	
		} else {
			//##
			//## PRINT HARDWARE TOTALS
			//## 
			
			if (ws.deviceOptions.bl_print_hard_totals) {
				new JsonMessage("JHIM", " ", null, null, "Printer", "printHardTotals",1,null, ws);				
			} 
			
			//##
			//## READ HARDWARE TOTALS
			//##
			else {
				// Request 1005 returns the connection state. Only "ONLINE" produces a report;
				// otherwise fiscalPrinterTotal keeps its last value.
				String ns = SendYB.execute(1005,null,ws);
				if (ns.equalsIgnoreCase("ONLINE")) {
					ZReadNonFiscal zread = new ZReadNonFiscal(ws);
			        fiscalPrinterTotal = zread.generateZReadReport();
				} else {
					SamMain.logger.warning("######### Grafana Z-Read not possible in OFFLINE mode ########## ");
				}
			}
		}
		
		// The order matters: start a transaction, write a type 61 header, write the closure
		// record, then end the transaction with logEot.
		initStartOfTransaction(false);
		logHeader(61, false,null,false,ws);
		logFiscalClosure(ws);
		logEot(2,ws);
				
		if (ws.deviceOptions.bl_open_drawer_eod && (ws.getNoJhim()==false)){
			Drawer drw = new Drawer();
			//## REQUEST LOCK 
			if (Lock.GetLock(ws) ==1) {
				drw.Open(false,ws);
			} else {
				SamMain.logger.warning("GetLock failed! drawer.opne() message NOT sent to JHIM");
			}
		}	
		
		// One release covers both the lock taken before the Z-read and the drawer lock.
		Lock.release(this.getClass().getCanonicalName(),ws);
		
		DailyFiscalClosure.quitLoop();
		
	}

	/*** Logs the record of the daily fiscal closure */
	void logFiscalClosure(Sam_2 ws) {
		
		Rdb_log_fisc rlf = new Rdb_log_fisc();
		
		date = new Date(); 
		String currDate = simpleDateformat.format(date);
		String salesPeriod = Accountability.getStoreOpenPeriodNumber(ws.Store_id);
		
		// Sums sales amounts of type 0 that are neither voided nor suspended, for this terminal in
		// the current store period.
		String szQuery = "SELECT sum(case when header.n0_trans_type = 0 " +
				"and header.bl_voided = 0 and header.bl_suspended = 0 then header.n2_amount_price " +
				"else 0 end) as vendite from  rdb_log as header where header.n0_terminal_no ="+ws.device_id.deviceid+
				" and header.dt_period_no ='"+salesPeriod+"'";
		
	
		int systemTot=0;
		
		String q_res =SendYB.execute(1009,szQuery,ws);
		BaseElvis.logger.info("R:"+q_res);
		
		// A failed query or a non-integer result records a system total of 0. A result such as
		// "1250.00" fails parseInt and also gives 0.
		if (BaseElvis.isQueryResultOk(q_res)) {
			try{
				systemTot = Integer.parseInt(q_res);
			}catch (NumberFormatException e)
			{
				systemTot=0;
			}
		}

		rlf.n0_company_id 		="" + ws.Company_id;
		rlf.n0_logo_id 			="" + ws.Logo_id;
		rlf.n0_store_id 		="" + ws.Store_id;
		rlf.n0_device_id 		= ""+ws.device_id.deviceid;
		
		// Quoted and given a ".0" suffix, e.g. currDate "yyyy-MM-dd HH:mm:ss" becomes 'yyyy-MM-dd
		// HH:mm:ss.0'.
		rlf.dt_fiscal_close 		= "'" + "" + currDate+".0'";
		
		// A null period stays null and unquoted. Any other value is quoted like the closure date.
		if (salesPeriod == null)
			rlf.dt_period_no = salesPeriod;
		else
			rlf.dt_period_no= "'" + "" + salesPeriod+".0'";
		
		rlf.n2_fiscal_total		="" + fiscalPrinterTotal;
		rlf.n2_system_total		="" + systemTot;
		rlf.n0_fiscal_close_no	="" + ws.getFiscalClosureNumber();
		rlf.n2_fiscal_gran_tot	="" + fiscalPrinterGrandTotal;
		rlf.n0_fiscal_receipts	="" + fiscalReceiptNumber;
		rlf.n0_non_fiscal_receipts="" + nonFiscalReceiptNumber;
		// The serial number is quoted because it is a text value. The numeric fields are left
		// unquoted.
		rlf.sz_serial_number	="'" + ws.getSzFiscalSerialNumber() + "'";
		
		SendYB.execute(20000,JsonUtil.obj2json(rlf),ws,ws.dbManager,SamMain.pgPool);


	}
/*** Logs a header that carries the original transaction and its amount */
	void logHeader(int xact_type,boolean bl_suspended,String ord_num,int type_of_xact,int amount,Sam_2 ws) {
		// These values are visible only during the nested logHeader call. They are then reset to 0
		// and -1 so later headers do not carry them.
		originalXact = type_of_xact;
		originalAmount = amount;
		
		logHeader(xact_type,bl_suspended,ord_num,false,ws);
		
		originalXact = 0;
		originalAmount = -1;
	}

	void logHeader(int xact_type,boolean bl_suspended,String ord_num,int type_of_xact,Sam_2 ws) {
		// Same as above, but only the original transaction type is set. originalAmount keeps its
		// current value.
		originalXact = type_of_xact;
		logHeader(xact_type,bl_suspended,ord_num,false,ws);
		originalXact = 0;
	}

}
