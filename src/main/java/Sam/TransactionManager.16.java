package Sam;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import json.JsonMessage;

import jwebsocket.ParmVal;

public class TransactionManager implements Cloneable, MsgConstants {

	public Plu[] pluArray=new Plu[Parms.maxItem];
	private Sam_2 g_ws;
    public Receipt receipt=new Receipt();
    private int itemLines = 0;

    public EftBilling 	billing;	//billing from PSP

/********* EFT REPRINT BILLING *******/
    public void reprintBilling() {
    	int locked=0;
    	boolean exit = false;
    	boolean billingPrinted = false;

		if(Lock.GetLock(g_ws)!=1) {
    		SamMain.logger.warning("GetLock failed! reprintBilling NOT sent to JHIM");
    		return;
    	}

		billing = new EftBilling();

		JsonObjectNodeBuilder parm;
    //Before SPARE INPUT open InfoDialog
		g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Init", 0, g_ws);
    	parm = g_ws.jsonFactory.BuildParms(
    			new ParmVal("Title",g_ws.lh.getMsg(51733,0)),
    			new ParmVal("Info1",""),
            new ParmVal("Info2", g_ws.lh.getMsg(51701,0)),
            new ParmVal("Info3",""),
            new ParmVal("CancelButton", g_ws.lh.getMsg(49,0)),
            new ParmVal("CancelCallback", "EFT_ABORT"));
    	g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, g_ws);

/***** GET LOCK ******/
		do {
    		locked=Lock.GetLock(g_ws, 1800);
    		if(locked == 0) {
    			g_ws.waitSync.execute("GENERIC_INPUT", false);
    		}
    	} 		while(locked!=1);

		parm = g_ws.jsonFactory.BuildParms(new ParmVal("AskBilling", true));
		g_ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "ReprintBilling", 0, g_ws);


    	BaseElvis.logger.info("Waiting for Billing...");

    	EftResp.billingDone=false;
    	EftResp.gotResp=false;
    	EftResp.setBillingReprint(true);
		/********* Wait billing from PSP *******/
    	while (!EftResp.billingDone && !g_ws.isStopped()) {
    		JhimError.lastError=false;
    		String ret=g_ws.waitSync.execute("JHIM", true);

    		if("-1".equals(ret)){

    			exit=true;
    			BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module." );
        		g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, g_ws);
        	    g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, g_ws);
    			break;
    		}

			try { Thread.sleep(10); } catch (InterruptedException e) {}

    		if(JhimError.lastError) {
    			BaseElvis.logger.info("REPRINT BILLING Jhim Error occurred!" );
    			exit=true;
    			break;
    		}
    	}//while

		BaseElvis.logger.info("Billing received = "+EftResp.billingDone);

    	if(billing!=null && !exit) {

        	receipt.Start2ST(g_ws);

        	MainElvis.logger.info("re-Printing Billing... ");

        	if(billing.print(receipt, true, g_ws)) {
        		receipt.printReceipt(false, true, false, g_ws);
        		receipt.Back2ST(g_ws);
        		billingPrinted = true;
        	}
    	}

	    g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, g_ws);

/***** GET LOCK ******/
    		do {
        		locked=Lock.GetLock(g_ws, 1800);
        		if(locked == 0) {
        			g_ws.waitSync.execute("GENERIC_INPUT", false);
        		}
        	} 		while(locked!=1);


	    g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, g_ws);

		billing = new EftBilling();
		billing = null;
    	Lock.release(this.getClass().getCanonicalName(), g_ws);
    	EftResp.setBillingReprint(false);

    	if(!billingPrinted) {
    		//Apro popup errore
    		parm = g_ws.jsonFactory.BuildParms(new ParmVal("Title", g_ws.lh.getMsg(51733, 0)), new ParmVal("Info1", ""),
    				new ParmVal("Info2", "Nessun dato da stampare"), new ParmVal("Info3", ""),
    				new ParmVal("CancelButton", g_ws.lh.getMsg(30, 0)), new ParmVal("CancelCallback", "EFT_ABORT"));
    		g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, g_ws);
    		g_ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
    		g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, g_ws);
    	}

    }//reprintBilling

    public void pinPadInit(){
    	boolean exit = false;

		if(Lock.GetLock(g_ws)!=1) {
    		SamMain.logger.warning("JHIM NOT LOCKED! Pinpad init not performed!");
    		return;
    	}

		JsonObjectNodeBuilder parm;

		parm = g_ws.jsonFactory.BuildParms(
				new ParmVal("Address","192.168.0.120"),
				new ParmVal("Port",1000),
				new ParmVal("Termid",12345678),
	            new ParmVal("Regid", 1));
		g_ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Init", 0, g_ws);

		new JsonMessage("JHIM", null, null, null, "Eft", "PPinit", 0, "", g_ws);

		parm = g_ws.jsonFactory.BuildParms(new ParmVal("Title",g_ws.lh.getMsg(51538,0)),
            new ParmVal("Info1",""),new ParmVal("Info2",""),
            new ParmVal("Info3",g_ws.lh.getMsg(48,0)),
            new ParmVal("Button", g_ws.lh.getMsg(49,0)),
            new ParmVal("Callback", "EFT_ABORT"));

		g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, g_ws);

    	JhimError.lastError=false;
    	EftResp.gotResp=false;
    	EftResp.billingDone=false;

		/******** Wait billing from PSP *******/
    	while (!EftResp.billingDone && !g_ws.isStopped()) {
    		JhimError.lastError=false;
    		String ret=g_ws.waitSync.execute("JHIM", true);

    		if("-1".equals(ret)){

    			exit=true;
    			BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module." );
        		g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, g_ws);
        	    g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, g_ws);
    			break;
    		}

			try { Thread.sleep(100); } catch (InterruptedException e) {}

    		if(JhimError.lastError) {
    			BaseElvis.logger.warning("PINPAD INIT Jhim Error occurred!" );
    			exit=true;
    			break;
    		}
    	}//while

		BaseElvis.logger.info("PINPAD INIT Billing received = "+EftResp.billingDone);

    	if(billing!=null && !exit) {

        	receipt.Start2ST(g_ws);

        	MainElvis.logger.info("Printing PINPAD INIT Billing... ");

        	billing.print(receipt, true, g_ws);
    		receipt.printReceipt(false, true, false, g_ws);
    		receipt.Back2ST(g_ws);
    	}

    	////// FORZATURA  ////////////////////////
    	int isLocked = Lock.GetLock(g_ws);
    	BaseElvis.logger.fine("Tried lock after billing print: " + isLocked);

		new JsonMessage("JHIM", null, null, null, "Eft", "Close", 0, "", g_ws);

    	Lock.release(this.getClass().getCanonicalName()+"$CMD_PPINIT$", g_ws);

		billing = new EftBilling();
		billing = null;

	    g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, g_ws);
    }//pinPadInit

    public BarcodeTable getBarcodeDefRefVoucher() {

	    String q_result=null;
	    BarcodeTable bt[];
	    BarcodeTable result = null;

	    String szQuery = BarcodeTable.query_where_ref_voucher;
		 szQuery = szQuery.replace(":<n0_device_id>",
				 new StringBuilder().append(g_ws.device_id.deviceid).toString());

		q_result = SendYB.execute(1003, szQuery, g_ws);
		if(!BaseElvis.isQueryResultOk(q_result)) {
			SamMain.logger.warning("REFUND VOUCHER Not defined into elvis_barcode!");
			return null;
		}

    	bt = BaseElvis.gson.fromJson(q_result, BarcodeTable[].class);

    	if(bt!=null) {
    		if(bt[0].sz_default_itemref==null || bt[0].n0_default_dept==0) {
    			g_ws.dialogMsg("WARNING", g_ws.lh.getMsg(51461, 0), "notfound.png");
    			SamMain.logger.warning("REFUND VOUCHER: " +
    				"Reference Item or default Dept not defined!");
    			return null;
    		}
    		result = bt[0];

    	}
		return result;
    }

    public BarcodeTable getBarcodeDefBolloneCartolina(String search) {

	    String q_result=null;
	    BarcodeTable bt[];
	    BarcodeTable result = null;

	    String szQuery = BarcodeTable.query_where_bollone_cartolina;
		 szQuery = szQuery.replace(":<n0_device_id>",
				 new StringBuilder().append(g_ws.device_id.deviceid).toString());

		 szQuery = szQuery.replace(":<search>", search);

		q_result = SendYB.execute(1003, szQuery, g_ws);
		if(!BaseElvis.isQueryResultOk(q_result)) {
			SamMain.logger.warning("BOLLONE Not defined into elvis_barcode!");
			return null;
		}

    	bt = BaseElvis.gson.fromJson(q_result, BarcodeTable[].class);

    	if(bt!=null) {
    		if(bt[0].sz_default_itemref==null || bt[0].n0_default_dept==0) {
    			g_ws.dialogMsg("ATTENZIONE!", g_ws.lh.getMsg(51461, 0), "notfound.png");
    			g_ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
    			g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, g_ws);

    			SamMain.logger.warning("REFUND VOUCHER: " +
    				"Reference Item or default Dept not defined!");
    			return null;
    		}
    		result = bt[0];

    	}
		return result;
    }

    public int getItemTypeFromItemCode(String code) {
    	for(int i=0; i < itemLines; ++i) {
    		if(pluArray[i].code.equalsIgnoreCase(code)) {
    			return pluArray[i].itemType;
    		}
    	}
    	return 0;
    }/********** getItemTypeFromItemCode ***********/

	public String localizeDate(String origDate, boolean printTime, Sam_2 g_ws) {

		Date date1 = null;
		String localizedDate = null;
		int myLang = g_ws.lh.getOperatorLangCode();
		DateFormat formatter = null;

		// 39: Italian operator language
		if (myLang == 39) {

			try {

				if (printTime)
					date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(origDate);
				else
					date1 = new SimpleDateFormat("yyyy-MM-dd").parse(origDate);

			} catch (ParseException e) {
				SamMain.logger.warning("Please check code! Unparseable date " + origDate);
				return origDate;
			}

			if (printTime)
				formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.ITALY);
			else
				formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ITALY);

			localizedDate = formatter.format(date1);
			return localizedDate;
		}

		return origDate;
	}/********** localizeDate ***********/


	/********************************************************************************/
	/** This function sends a payment to PIM and wait PIM to reformat the balance due
	 *  @param - tndId: tender id
	 *  @param - tndGrp: group name of received tender (e.g.: denomination or bank)
	 *  @param - tndAmt: amount tendered
	 *  @param - voidPayment: flag to indicate if it's a payment (false) or void payment (true)
	 *  @return - difference between original and new balance due, 0 if unchanged or no answer
	 */
	public int waitPIMTenderProcessing(int tndId, String tndGrp, int tndAmt, boolean voidPayment, Sam_2 g_ws) {

		String szOperation = "PAYMENT";
        int origBalanceDue = g_ws.T_Manager.getBalanceDue();

        if(g_ws.T_Manager.get_xact_type() == 26) {
        	//Don't send tender payment to pim in this case
        	return 0;
        }

        if(voidPayment)
        	szOperation = "VOID";

		g_ws.pim.bWaitPimMsg = true;
		SamMain.logger.info("===>>> Send " + szOperation + " request to PIM. Balance due is " + origBalanceDue);

		g_ws.pim.hp.sendTenderToPim(tndId,tndGrp,tndAmt,voidPayment);

		int waitCount = 0;
		do {

			try {
				Thread.sleep(10);
				g_ws.pim.processPimMsg();
			} catch (Exception e) {
				SamMain.logger.logException(e);
			}

			if (++waitCount == 250) {
				JsonObjectNodeBuilder parm;

				//Apro popup errore
				parm = g_ws.jsonFactory.BuildParms(
						new ParmVal("Title", g_ws.lh.getMsg(51644, 0)),
						new ParmVal("Info3", g_ws.lh.getMsg(50086, 0)),
						new ParmVal("Image", "spinner"),
						new ParmVal("Button", ""),
						new ParmVal("Callback", "NONE"));

				g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, g_ws);
			}
		} while (g_ws.pim.bWaitPimMsg && waitCount < 600);

		g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, g_ws);

		if (waitCount >= 600 && g_ws.pim.bWaitPimMsg) {
			SamMain.logger.severe("!!!!!!NO Answer from PIM for Tender promotions!!!!!!");
			return 0;
		}
        if(!voidPayment) {
			int newBalanceDue = g_ws.T_Manager.getBalanceDue();
			SamMain.logger.info("<<<=== Received answer from PIM. Balance due is " + newBalanceDue + " Original was " + origBalanceDue);

        	//If balance due is changed return the difference
			if(newBalanceDue != origBalanceDue) {
				int promoDiff = origBalanceDue - newBalanceDue;

				return promoDiff;
			}
		}
		else {
			return 0;
		}
		return 0;
	}/********** waitPIMTenderProcessing ***********/

}//Class
