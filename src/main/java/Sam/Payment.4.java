package Sam;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.eurecart.models.EureCartOrder;
import zenvifen.eurecart.models.EureCartSetPaidResponse;
import java.rmi.RemoteException;

import jwebsocket.ParmVal;
import peldeTra.TenderRecord;

public class Payment implements MsgConstants 
 {
 /**
  * Keeps the last rounding value; it is written only when the rounding block runs and is never
  * reset between calls.
  */
 private int roundValue = 0;
 
 public int handleCashManagement(int id, int amt, Sam_2 ws) 
  {
 	// number formatting
     FormatCurrency fc = new FormatCurrency();
  
     // Returns -1 without showing any dialog when there is no JHIM or the lock is not obtained
     // within 600.
     if (ws.getNoJhim()) {
     	return -1;
     }
          
     // lock Java Hardware Interface Manager
     if (Lock.GetLock(ws, 600) != 1) {
  		BaseElvis.logger.warning("JHIM not locked Deposit aborted!");
  		return -1;
     }
     	
 	// update state variables
     ws.setAmtToDeposit(amt);
 		
 	String toPay = ws.lh.getMsg(27, 0)+
 	" "+fc.getFormatted(ws.getAmtToDeposit());

 	// GLORY changers get no dialog here. Device type 20 uses the overlay and the others use an
 	// info dialog.
 	if (!Parms.changerType.equals("GLORY")) {
		
 		if (ws.getDeviceType() == 20) {
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title",ws.lh.getMsg(50306, 0)+ fc.getFormatted(ws.getAmtToDeposit())+" &euro;"), 
				new ParmVal("Image","wallet"), 
				new ParmVal("Message", toPay),
				new ParmVal("Speech", ws.lh.getMsg(50307, 0)),
				new ParmVal("BalanceDue", Math.max(0, ws.getAmtToDeposit())),
				new ParmVal("CashDeposited", 0),
				new ParmVal("Callback", "ABORT_CM"),
				new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
				new ParmVal("CallbackIcon", "close")
			);

			ws.guiHandler.overlayDialog.update( parm, false, "GLORY");
		} else {		

			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", ws.lh.getMsg(46, 0)),
				new ParmVal("Image", "glory.jpg"),
				new ParmVal("Info1", toPay),
				new ParmVal("Info2", ws.lh.getMsg(47, 0)),
				new ParmVal("Info3", ws.lh.getMsg(48, 0)),
				new ParmVal("Button", ws.lh.getMsg(49, 0)),
				new ParmVal("Callback", "ABORT_CM")
				);
			
			ws.jsonFactory.sendJson( 
				"GUI", 			// Target
				"INFO_DIALOG_OPEN", 	// Reason
				parm,
				"Dialog", 	// Parm name
				"InfoDialogOpen", 	// Param value
				0, 		// wPos
				ws);
		}
 	 }
	
 	int rc = -1;
 	switch (Parms.changerType) {
	case "GUNNEBO":
		// The scale is muted only while the changer call runs.
		Scale.setMute(true);	
  		rc = handleGunneboCM(id, amt, ws);
  		Scale.setMute(false);
  		BaseElvis.logger.fine("GUNNEBO transaction completed with rc = "+rc);
 		return rc;
 	case "GLORY":
 		Scale.setMute(true);	
  		rc = handleGloryCM(id, amt, ws);
 		Scale.setMute(false);
 		BaseElvis.logger.fine("Glory transaction completed with rc = "+rc);
 		return rc;
 	case "JAVAPOS":
 		rc = handleJavaposCM(id, amt, ws);
 		return rc;
 	}

	// Reached only for a changerType not handled by the switch. The user is told, and -1 is
	// returned.
	JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
		new ParmVal("Title", ws.lh.getMsg(46, 0)),
		new ParmVal("Image", "glory.jpg"),
		new ParmVal("Info1", ws.lh.getMsg(50072, 0)),
		new ParmVal("Info2", ws.lh.getMsg(50073, 0)),
		new ParmVal("Info3", ws.lh.getMsg(50074, 0)),
		new ParmVal("Button", ws.lh.getMsg(30, 0)),
		new ParmVal("Callback", "INFO_DIALOG_CLOSE")
		);

	ws.jsonFactory.sendJson( 
		"GUI", 	// Target
		"INFO_DIALOG_OPEN", 	// Reason
		parm,
		"Dialog", 	// Parm name
		"InfoDialogOpen", // Param value
		0, 		// wPos
		ws);
 
 	return -1;
  }
 private int getTenderForChange(Sam_2 ws){
 	  // Rows with a null logo or store match any cashier or station. The lowest matching n0_id
 	  // wins.
 	  String qry = "SELECT n0_id FROM tender " +
  	  "WHERE bl_change_allowed = true " +
  	  "AND bl_is_cash = true "
   + " AND n0_company_id = " + ws.Company_id
  	  + " AND (n0_logo_id = " + ws.operatorLogIn.getLogo() + " OR n0_logo_id IS null)"
  	  + " AND (n0_store_id = " + ws.Store_id + " OR n0_store_id IS null)"
  	  + " ORDER BY n0_id LIMIT 1";
 	  int tndId = -1;
 	 SamMain.logger.fine("Change select: "+qry);
 	 // A result that passes the check but is not numeric makes parseInt throw
 	 // NumberFormatException to the caller.
 	 String result = SendYB.execute(1002, qry, ws, ws.dbManager, SamMain.pgPool);
 	 SamMain.logger.fine("Tender change id is: "+result);
 	 if (!BaseElvis.isQueryResultOk(result)) {
 		 return tndId;
 	 }
		tndId = Integer.parseInt(result);
 	 
 	 return tndId;
 	 
  }
 
 int handleEureCartOrder(int code, String type, int amt, int ticketQty, String szCustData, String szAccData, Sam_2 ws) 
  {
 	// -7 is returned when there is no current order, on a KO response, or on any exception.
 	// Otherwise handleCash decides the result.
 	int paymentResult = -7;

 	BaseElvis.logger.info("handleEureCartOrder START");
 	
 	try {

 		if (SamMain.eureCartClient.currentOrder == null) {
 			BaseElvis.logger.info("handleEureCartOrder ABORTED because NO ORDER available!!");

 			ws.dialogMsg(ws.lh.getMsg(51342, 0), ws.lh.getMsg(51604, 0), null);
 			ws.waitSync.execute("GENERIC_INPUT", false);
 			
 			ws.jsonFactory.sendJson( "GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws); 
 			
 			return paymentResult;
 		}

 		EureCartOrder currentOrder = SamMain.eureCartClient.currentOrder;

 		BaseElvis.logger.info("handleEureCartOrder - status is: " + currentOrder.getStatus());
 		BaseElvis.logger.info("handleEureCartOrder - is home delivery: " + currentOrder.isHomeDelivery());
 		BaseElvis.logger.info("handleEureCartOrder - is store delivery: " + currentOrder.isStoreDelivery());
 		BaseElvis.logger.info("handleEureCartOrder - payment mode is: " + currentOrder.getPaymentMode());
 		BaseElvis.logger.info("handleEureCartOrder - total is: " + currentOrder.totalIncTax);
 		BaseElvis.logger.info("handleEureCartOrder - pre-allocated total is: " + currentOrder.totalPreAllocated);

 		// amt is in cents and is turned into euros with two decimals, e.g. 1234 gives 12.34. As a
 		// string, 1230 is sent as "12.3".
 		double eureCartTotal = (double)Math.round(((double)amt/100) * 100) / 100;

 		// show an info dialog to inform that Eurecart has to be notifed
 		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
 				new ParmVal("Title",ws.lh.getMsg(51703, 0)), 	
 				new ParmVal("Info3",ws.lh.getMsg(51704, 0)+" "+ws.lh.getMsg(50288, 0)), 
 				new ParmVal("Image","spinner"),
 				new ParmVal("Button", ""),
 				new ParmVal("Callback", "NONE") // prevent user to close manually				
 				);					
 		ws.jsonFactory.sendJson( "GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

 		EureCartSetPaidResponse response = SamMain.eureCartClient.onFinalizeCurrentOrder(""+ws.device_id.deviceid, ws.operatorLogIn.theUser.user, ""+eureCartTotal, "?", "?", "?", "?");

 		//close Eurecart Info Dialog
 		ws.jsonFactory.sendJson( "GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws); 

 		// A null response skips the result dialog and goes straight to handleCash.
 		if (response != null) {
 			String title = "Chiusura Ordine: " + response.status;
 			String message = "";

 			// A null status throws here. The catch below logs it, and -7 is returned.
 			if (response.status.equals("KO")) {
 				if (response.message != null) {
 					message += "Errore: " + response.message;
 					message += "<br>";
 				}
 				if (response.code != null) {
 					message += "Codice Errore: " + response.code;
 					message += "<br>";
 				}				
 			}

 			if (response.status.equals("OK")) {
 				message = "Ordine finalizzato correttamente!";
 			}				

 			// An empty message is passed as null, so the dialog shows only the title.
 			if (message.equals("")) {
 				message = null;
 			}

 			ws.dialogMsg(title, message, null);
 			ws.waitSync.execute("GENERIC_INPUT", false);

 			ws.jsonFactory.sendJson( "GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws); 
 			
 			// Only KO stops the payment. Any other status goes on to handleCash.
 			if (response.status.equals("KO")) {
 				return paymentResult;
 			}
 		}			

 		paymentResult = handleCash(code, type, amt, ticketQty, szCustData, szAccData, ws);  	
 	} catch (Exception e) {
 		BaseElvis.logger.logException(e);
 	}

 	BaseElvis.logger.info("handleEureCartOrder END");

 	return paymentResult;
  }
 
 int handleCash(int code, String type, int amt, int ticketQty, String szCustData, String szAccData, Sam_2 ws) 
  {
  TenderRecord tender = new TenderRecord();
  TenderRecord chgTender = null; 
  TenderRecord roundTender = null; 
  int xctType= ws.T_Manager.get_xact_type();
  int roundMode=1;
  int netTotal = ws.T_Manager.getNetTotal();
  int round=0;
  boolean isUsrInp = ws.T_Manager.isbUserInput();
  boolean performCashRounding = true;
  // This replaces the record created above. A null return throws on the next line.
  tender=ws.T_Manager.getTenderRecordById(code);
  tender.amount = amt;
  tender.szCustName = szCustData;
  tender.szAccountNum = szAccData;
  // The ticket count is kept only for NOTPAID tenders.
  if("NOTPAID".equalsIgnoreCase(type)) {
	  tender.numOfTickets = ticketQty;
  }
  else {
	  tender.numOfTickets = 0;
  }
 
  // An exact amount equal to the absolute net total turns rounding off and clears any round total.
  if (isUsrInp && amt == Math.abs(netTotal) )
  {
	     ws.T_Manager.setRoundTotal(0);
	     performCashRounding = false;
	     SamMain.logger.info("Set Round Total = 0 because of User input ["+ amt +"] = to NetTotal("+ netTotal +")");
  }	     	     
  
     SamMain.logger.info("rtConfigured = "+ws.isRTConfigured()+
	                 " netTotal "+netTotal+
	                 " tender type "+ type+
	                 " amount "+amt +
	                 " tenderCount "+ws.T_Manager.getTenderCount());

     //ROUNDING
     if (xctType!= 13 &&
    		 xctType != 12 &&
    		 "CASH".equalsIgnoreCase(type) &&
    		 (netTotal % Parms.paymentRoundVal) != 0 &&  			
    		 performCashRounding && ws.T_Manager.getRoundTotal() == 0 && !ws.T_Manager.mixedPayment())
     {
    	 // Reached only for CASH tenders outside transaction types 12 and 13, when netTotal is not
    	 // a multiple of paymentRoundVal, no round total is set yet, the payment is not mixed, and
    	 // the user did not enter the exact total. A paymentRoundVal of 0 makes the % above throw
    	 // ArithmeticException.
    	 int modulo = Math.abs(netTotal%Parms.paymentRoundVal);
    	 netTotal = Math.abs(netTotal);
  	SamMain.logger.info("(ABS) netTotal: "+netTotal+" modulo: "+modulo+
  			    " paymentRoundMode: "+Parms.paymentRoundMode);
  	if(Parms.paymentRoundMode.equalsIgnoreCase("math")){
  		// With paymentRoundVal 5, netTotal 1233 has remainder 3, so round = 2 up (1235), while
  		// 1232 has remainder 2, so round = 2 down (1230).
  		if(Parms.paymentRoundVal == 5){
  			// with a rounding value of 5, remainders above 2 round up, the others round down
	  		if(modulo>2){
	  			round = Parms.paymentRoundVal -modulo;
	  			roundMode = 1;
	  		}else{
	  			// netTotal is already made positive above, so this remainder is never negative and
	  			// equals modulo.
	  			round = netTotal%Parms.paymentRoundVal;
	  			roundMode = -1;
	  		}
  		}else{
	  		// This threshold stays 5 whatever paymentRoundVal is, so with 10 a remainder of
	  		// exactly 5 rounds down.
	  		if(modulo>5){
	  			round = Parms.paymentRoundVal -modulo;
	  			roundMode = 1;
	  		}else{
	  			round = netTotal%Parms.paymentRoundVal;
	  			roundMode = -1;
			}
		}
  	}else if(Parms.paymentRoundMode.equalsIgnoreCase("up")){
  			round = Parms.paymentRoundVal -modulo;
  			roundMode=1;
  	}else if(Parms.paymentRoundMode.equalsIgnoreCase("down")){
			round = netTotal%Parms.paymentRoundVal;
			roundMode = -1;
  	}
		// The sign carries the direction, e.g. +2 or -2. If paymentRoundMode is not math, up or
		// down, round stays 0 and the round total is set to 0.
		roundValue = round*roundMode;
  	SamMain.logger.info("Logging rounding record to adjust balanceDue "+ ws.T_Manager.getBalanceDue() +"(round : "+ round +" * " +" roundMode "+roundMode+" = roundValue"+roundValue);
		
	ws.T_Manager.setRoundTotal(roundValue);
     }
     
     // The next three branches snap a cash amount to the rounded total. With balance 1233 and
     // round +2, an amount of 1233 or 1234 becomes 1235. With balance 1232 and round -2, an amount
     // of 1231 or 1232 becomes 1230.
     if ("CASH".equalsIgnoreCase(type) && tender.amount == ws.T_Manager.getBalanceDue() && ws.T_Manager.getRoundTotal() > 0) { 
		 tender.amount =  ws.T_Manager.getBalanceDue()+ws.T_Manager.getRoundTotal();
     }
     else if ("CASH".equalsIgnoreCase(type) && tender.amount  > ws.T_Manager.getBalanceDue() && tender.amount < (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) && ws.T_Manager.getRoundTotal() > 0) { 
		 tender.amount =  ws.T_Manager.getBalanceDue()+ws.T_Manager.getRoundTotal();
     }
     else if ("CASH".equalsIgnoreCase(type) && tender.amount  > (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) && ws.T_Manager.getRoundTotal() < 0 && tender.amount <= ws.T_Manager.getBalanceDue()) { 
		 tender.amount =  ws.T_Manager.getBalanceDue()+ws.T_Manager.getRoundTotal();
     }
     
     SamMain.logger.info("HANDLECASH balanceDue: "+ws.T_Manager.getBalanceDue()+"  roundtotal: "+ws.T_Manager.getRoundTotal()+" inputAMT: "+tender.amount);
     
     tender.n0_tender_id_to_log=ws.T_Manager.getTenderIdToLog(code);
     tender.n0_tender_type=ws.T_Manager.getN0TenderType(code);
     tender.tender_type=ws.T_Manager.getSzTenderType(code);
     tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(code);
     tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(code);
     
     ws.T_Manager.addTender(tender);
     
     // Change is due once balance plus round total reaches 0 or below.
     if (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0)
     {
    	 ////// Logging Change amount /////////
    	SamMain.logger.info("logging change: "+(ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));
    	int tenderId =getTenderForChange(ws);
		   /*	First cash tender that allows change, with logo_id null or same as cashier,
		    *  store_id null or same as station; if none is found a default cash record is used
		    */
		   chgTender = new TenderRecord(); 
		   // When no change tender matches, a default cash record with id 1 is used.
		   if(tenderId==-1){
			   SamMain.logger.warning("Tender for Change is not defined!!!");
			   chgTender.n0_id=1;
			   chgTender.sz_default_descr = "Contanti";
			   chgTender.n0_tender_type = 1;
			   chgTender.n0_tender_id_to_log = 1;
			   chgTender.tender_type = "CASH";
		   }else{
			   chgTender.n0_id = tenderId;
			   chgTender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(chgTender.n0_id);
			   chgTender.n0_tender_type = ws.T_Manager.getN0TenderType(chgTender.n0_id);
			   chgTender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(chgTender.n0_id);
			   chgTender.tender_type=ws.T_Manager.getSzTenderType(chgTender.n0_id);
		   }
		   chgTender.bIsChange = true;
		   chgTender.bl_view_for_declaration = true;
    
		   // Adding round_total as a tender
		   if(ws.T_Manager.getRoundTotal() !=0 && (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) ){
			   roundTender = new TenderRecord();
			   roundTender=ws.T_Manager.getTenderForRounding();
			   // When no rounding tender is configured, a default record with id 99 and type 999
			   // is used.
			   if(roundTender==null){
				   // no rounding tender configured: use a default one
				   roundTender = new TenderRecord();
				   roundTender.n0_id = 99;
				   roundTender.sz_default_descr = "Arrotondamento";
				   roundTender.n0_tender_type = 999;
				   roundTender.n0_tender_id_to_log = 99;
				   roundTender.tender_type = "ARROTONDAMENTO";
			   }
			   roundTender.amount=ws.T_Manager.getRoundTotal();
			   ws.T_Manager.addTender(roundTender);
		   }
		   
		   // Balance due is read after the rounding tender has been added.
		   chgTender.amount = ws.T_Manager.getBalanceDue();    
			SamMain.logger.info( "Logging chgTender.amount "+chgTender.amount+" - ws.T_Manager.getRoundTotal() "+ws.T_Manager.getRoundTotal()+ "  "+ (chgTender.amount < (0 + ws.T_Manager.getRoundTotal())) );
		   // With a round total of 0, change is logged only when the balance due is negative.
		   if(chgTender.amount < 0 + ws.T_Manager.getRoundTotal()){ //there are residual on customer hands
			   SamMain.logger.info( "Logging chgTender.amount < 0 + ws.T_Manager.getRoundTotal() "+ chgTender.amount+"  0 + ws.T_Manager.getRoundTotal() "+ 0 + ws.T_Manager.getRoundTotal()+  "  "+(chgTender.amount < (0 + ws.T_Manager.getRoundTotal())) );
			   ws.T_Manager.addTender(chgTender);
		   }else{
			   SamMain.logger.warning("Tender with change = 0 NOT LOGGED!");
		   }
     }
    
     // if balance is zero (balanceDue plus roundTotal <= 0) I close the transaction
     netTotal = ws.T_Manager.getNetTotal();
     SamMain.logger.info("It is time to close transaction? balanceDue "+ws.T_Manager.getBalanceDue()+
    		 			" amount paid "+tender.amount+" netTotal "+netTotal+" difference "+(netTotal-(tender.amount)));
     // Returns 0 both when the transaction closes and when a balance remains. -1 is returned only
     // for a RemoteException from endOfTransaction.
     if(ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) {
       try {
  	 SamMain.logger.fine( "Calling endOfTransaction after CASH payment"  );
  	 endOfTransaction(ws.T_Manager.getOpenDrawer(code), ws);
  	 return 0;
       } catch (RemoteException re) {
  	 SamMain.logger.severe( "Remote exception on endOfransaction "+re.toString()  );
  	 return -1;
       }//End of catch
     }
     return 0;
  }

 /**
  * Returns -1 when the prepaid request fails and also after endOfTransaction succeeds. Returns 0
  * when a balance remains or endOfTransaction throws RemoteException.
  */
 int handleCashMobile(int id, int amt, Sam_2 ws) throws java.rmi.RemoteException 
  {
     String toSend;
       
     if (ws.getDeviceType() == 20) {
 		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
 			new ParmVal("Title", ws.lh.getMsg(50, 0)),
 			new ParmVal("Image", "credit-card"),
 			new ParmVal("Message", ws.lh.getMsg(51, 0)),
 			new ParmVal("BalanceDue", Math.max(0, amt)),
 			new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE"),
 			new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
 			new ParmVal("CallbackIcon", "close")
 			);
 		
 		ws.guiHandler.overlayDialog.update( parm, false, "CASHMOBILE");
 		
     } else {	 

    	JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
			new ParmVal("Title", ws.lh.getMsg(50, 0)),
			new ParmVal("Info1", amt),
			new ParmVal("Info2", ws.lh.getMsg(51, 0)),
			new ParmVal("Info3", ws.lh.getMsg(48, 0)),
			new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
			new ParmVal("CancelCallback", "INFO_DIALOG_CLOSE")
			);
		
		ws.jsonFactory.sendJson( 
			"GUI", 			// Target
			"INFO_DIALOG_OPEN", 	// Reason
			parm,
			"Dialog", 	// Parm name
			"InfoDialogOpen", 	// Param value
			0, 		// wPos
			ws);		
  
     }	
    
       /*
       <command-number>,<nik>,<amount>,<transaction-identifier>,<credit-target>,
       <transaction-lane>,<operator-number>,<device-identifier>
       */                    
       toSend = new String("10," + ws.cashMobileNik + "," + amt + "," + 
     ws.T_Manager.getTransactionNumber() + ws.Store_id + "," + ws.Pos_id
     + "," + ws.operator_id + ",24");
       SamMain.logger.info( "SENDING :"+ toSend  );
       // The tender is recorded only after the prepaid request succeeds.
       int rc = sendPrePaidRequest(amt,ws);
       if (rc == -1) 
       	return -1;
    
       TenderRecord tender = new TenderRecord();
       tender.n0_id = id;
       tender.sz_default_descr=ws.T_Manager.getTndDefaultDescr(id);
       tender.amount = amt;
       tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
       tender.n0_tender_type=ws.T_Manager.getN0TenderType(id);
       tender.tender_type=ws.T_Manager.getSzTenderType(id);
       tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
       tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);
       
       ws.T_Manager.addTender(tender);
       // if balance is zero close the transaction
       if (ws.T_Manager.getBalanceDue() == 0) {
     try {
  	 SamMain.logger.fine( "Calling endOfTransaction at the end of "+
  	    "Cash Mobile payment"  );
  	 endOfTransaction(false, ws);
  	 return -1;
     } catch (RemoteException re) {
  	 SamMain.logger.severe( "Remote exception on endOfransaction "+re.toString()  );
  	 return 0;
     }//End of catch
   }
   return 0;
  }
 }
