package Sam;
import zenvifen.BaseElvis;
import zenvifen.JhimConfig;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.util.ArrayList;
import java.util.Calendar;

import json.JsonMessage;
import peldeTra.TenderRecord;

/**
 * Holds the current transaction: item lines in pluArray (up to Parms.maxItem), tender entries in
 * tenderArray (50 slots), and the blocking request/response calls to JHIM for fiscal printer data.
 */
public class TransactionManager implements Cloneable, MsgConstants {
	
	
	ArrayList<Plu> originalPluA=new ArrayList<Plu>();
	public  Plu pluArray[] = new Plu[Parms.maxItem];
	public  TenderRecord tenderArray[]=new TenderRecord[50];

	private TenderRecord[] tenderRecords;
	
	private Sam_2 g_ws;
	
	private boolean transInProgress =false;
	
	public int tenderCount=0;
	
	private int itemLines =0;
	private int fiscalPrinterTotal = -1;
	private int fiscalReceiptNumber=-1;
	private int nonFiscalReceiptNumber = -1;
	private int fiscalPrinterGrandTotal =-1;
	
	private int zReadRequired=-1;


	
	/*------------------------------------------------------------
	 * Retrieve the n0_tender_id_to_log for the specified tndId from tenderRecords.
	 * If the tender is not found, the EFT-not-defined id of the device options is returned
	 *------------------------------------------------------------*/
	public int getTenderIdToLog(int tndId){
		// tenderRecords must be loaded before this is called. The first record whose n0_id matches
		// wins.
		for (int e=0; e<tenderRecords.length;e++){
			if (tenderRecords[e].n0_id == tndId)
				return tenderRecords[e].n0_tender_id_to_log;
		}
		return g_ws.deviceOptions.n0_id_for_eft_not_defined;
	}
	
	/*------------------------------------------------------------
	 * This method returns the number of item with code Convenzione
	 *------------------------------------------------------------*/
	public int getHowManyConvenzione(){
		int howMany =0;
		// Only the first getItemLines() entries are read, and voided lines are skipped. The
		// configured code is the receiver, so a null item code just fails to match.
		for (int e=0; e< getItemLines(); e++){
			if (pluArray[e].voided)
				continue;
			if(g_ws.rgh.getSzConventionCode().equals(pluArray[e].code))
				howMany ++;
		}
		return howMany;
	}
	
	/*------------------------------------------------------------
	 * This method returns the number of item with code Coperto
	 *------------------------------------------------------------*/
	public int getHowManyCoperto(){
		int howMany =0;
		
		for (int e=0; e< getItemLines(); e++){
			if (pluArray[e].voided)
				continue;
			BaseElvis.logger.info("Processing code "+pluArray[e].code);
			if(g_ws.rgh.getSzSeatItemCode().equals(pluArray[e].code))
				howMany ++;
		}
		return howMany;
	}

	/*------------------------------------------------------------
	 * This method returns the number of item with code Sconto voucher
	 *------------------------------------------------------------*/
	public int getHowManyVoucherDisc(){
		int howMany =0;
		
		for (int e=0; e< getItemLines(); e++){
			if (pluArray[e].voided)
				continue;
			BaseElvis.logger.info("Processing code "+pluArray[e].code);
			if(g_ws.rgh.getSzVoucherDiscount().equals(pluArray[e].code))
				howMany ++;
		}
		return howMany;
	}


	/*------------------------------------------------------------
	 * This method returns the first tender record that allows change.
	 * If no such tender is found in "tenderRecords", then returns null
	 *------------------------------------------------------------*/
	public TenderRecord getTenderForChange(){
		TenderRecord tnd = new TenderRecord();
		// The order of tenderRecords decides which tender is used for change. Only the first
		// record with bl_change_allowed is returned.
		for (int e=0; e<tenderRecords.length;e++){
			
			if (tenderRecords[e].bl_change_allowed){
				tnd=tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}
	

	/*------------------------------------------------------------
	 * This method returns the first rounding tender record.
	 * If the rounding tender is not found in "tenderRecords", then returns null
	 *------------------------------------------------------------*/
	public TenderRecord getTenderForRounding(){
		TenderRecord tnd = new TenderRecord();
		for (int e=0; e<tenderRecords.length;e++){
			
			if ( isRoundingTender(tenderRecords[e].tender_type)) {
				tnd=tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}
	public boolean isRoundingTender( String tndType){
		// The match ignores case, and a null tndType gives false.
		if ( "ARROTONDAMENTO".equalsIgnoreCase(tndType) || 
			"ROUNDING_ABS".equalsIgnoreCase(tndType) ||
			"ROUNDING".equalsIgnoreCase(tndType)) 
			return true;
		else return false;
	}
	
	public boolean isCashOrCashMngTender( String tndType){
		if ( "CASH".equalsIgnoreCase(tndType) || 
			"CASHMANAGEMENT".equalsIgnoreCase(tndType) ||
			"GUNNEBO_SAFEPAY".equalsIgnoreCase(tndType)) 
			return true;
		else return false;
	}
	
	/*------------------------------------------------------------
	 * This method returns the RETURN_VOUCHER tender record.
	 * If the RETURN_VOUCHER tender is not found in "tenderRecords", then returns null
	 *------------------------------------------------------------*/
	public TenderRecord getTenderForReturnVoucher(){
		TenderRecord tnd = new TenderRecord();
		for (int e=0; e<tenderRecords.length;e++){
			
			// Here tender_type is the receiver, so every record scanned must have a non-null
			// tender_type.
			if ( tenderRecords[e].tender_type.equalsIgnoreCase("RETURN_VOUCHER") ) {
				tnd=tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}
	

	/*------------------------------------------------------------
	 * Voids any change entry and all UPB electronic meal tender entries,
	 * then, if nothing is left to pay, adds the rounding and change tenders again.
	 *------------------------------------------------------------*/
	
	public void voidUPBElectronicMeal(){
		
		// Any existing live change entry is voided before the balance is worked out again. This
		// way the change added below replaces it rather than adding to it.
		voidChangeTenderEntryIfAny();
		// Void all UPB entries 
		for (int e=0; e< tenderArray.length;e++){
			if (tenderArray[e] == null)
				break;
			
			SamMain.logger.fine("TndIdx["+e+"].amt["+tenderArray[e].amount+"].isChange["+tenderArray[e].bIsChange+"].type["+tenderArray[e].tender_type+"].voided["+tenderArray[e].bVoided+"]");
			if ( tenderArray[e].tender_type.equalsIgnoreCase("UPB_ELECT_MEAL_SERVICE") && !tenderArray[e].bVoided){
				SamMain.logger.fine("Voiding UPB tender Entry "+e);
				voidTenderEntry(e);
				// tenderArray[e] is still read after voidTenderEntry(e), so voiding must leave the
				// entry in its slot.
				waitPIMTenderProcessing(tenderArray[e].n0_id, tenderArray[e].tender_type, tenderArray[e].amount, true, g_ws);
				g_ws.UPBr.resetUsedVoucher();
				
			}
		}

		// Nothing is left to pay when balance due plus rounding is zero or less. For example,
		// balance -30 with rounding 2 gives -28, so rounding and change are added.
		if (getBalanceDue()+getRoundTotal() <= 0 ){
			TenderRecord chgTender = new TenderRecord();
			SamMain.logger.info("Calculated change balanceDue( "+getBalanceDue()+") - roundTotal("+getRoundTotal()+") = "+(getBalanceDue()+getRoundTotal()));
			chgTender = getTenderForChange();
			if (chgTender == null){
				// if change is null, then load a default Cash tenderRecord
				SamMain.logger.warning("Tender for Change is not defined!!! Try to add default data");
				// If no tender allows change, a built-in cash record is used so the change can
				// still be logged.
				chgTender = new TenderRecord();
				chgTender.n0_id=1;
				chgTender.sz_default_descr="Contanti";
				chgTender.n0_tender_type=1;
				chgTender.n0_tender_id_to_log=1;
				chgTender.tender_type = "CASH";
			}
			
			chgTender.bIsChange=true;
			// Add the rounding tender before the change
			if (this.getRoundTotal() != 0 && getBalanceDue()+getRoundTotal() <= 0 ){
				TenderRecord roundTender = new TenderRecord();
				
				roundTender = getTenderForRounding();
				if (roundTender == null) {
					roundTender = new TenderRecord();
					roundTender.n0_id = 99;
					roundTender.sz_default_descr = "Arrotondamento";
					roundTender.n0_tender_type = 999;
					roundTender.n0_tender_id_to_log = 99;
					roundTender.tender_type = "ARROTONDAMENTO";
				}
				roundTender.amount=getRoundTotal();
				addTender(roundTender);
			}	
			// Change is stored as a non-positive amount. With balance due -50 and rounding 2, the
			// amount is -48.
			chgTender.amount = getBalanceDue()+getRoundTotal();
			// Since amount = balanceDue + roundTotal, this test holds only when balanceDue < 0.
			// Zero change is therefore never logged.
			if (chgTender.amount < 0+getRoundTotal())
				addTender(chgTender);
			else {
				SamMain.logger.fine("No need to log change, amount is "+chgTender.amount);
			}
		}
	}

	private void voidChangeTenderEntryIfAny(){
		// Only the first live change entry is voided, and the scan stops at the first empty slot.
		for (int e=0; e< tenderArray.length;e++){
			if (tenderArray[e] == null)
				break;
	
			SamMain.logger.fine("Tender[" + e + "].amount[" + tenderArray[e].amount + "].isChange["+ tenderArray[e].bIsChange + "].type[" + tenderArray[e].tender_type + "]");
			if ( tenderArray[e].bIsChange && !tenderArray[e].bVoided){
				voidTenderEntry(e);
				SamMain.logger.fine("Voided change Entry at Index "+e+" amount "+tenderArray[e].amount);
					break;
			}
		}
	}

	/*------------------------------------------------------------
	 * Check if the current Item entry is the one linked to the previous entry
	 * (i.e. a deposit charge linked to a beer or a soft drink)
	 *------------------------------------------------------------*/
	public boolean checkLinkedCode(int ind){
		
		/*
		 * Linked item must follow its father. 
		 * If the father has a linkedCode, then make sure the actual entry is not voided
		 * and its code is the linked code.
		 */
		if (pluArray[ind] != null){
			SamMain.logger.fine("Checking if there is linked code...");
			// ind must be at least 1, and pluArray[ind-1] must be non-null, because the previous
			// line is read unconditionally.
			if (pluArray[ind-1].sz_linked_barcode == null || "".equals(pluArray[ind-1].sz_linked_barcode))
				return false;
			
			SamMain.logger.fine("linked code is ["+pluArray[ind-1].sz_linked_barcode+"]");

			// Do not allow linked item to be updated or voided
			if (pluArray[ind].voided )
				return false;
			
			
			SamMain.logger.fine("code[ind] is "+pluArray[ind].code+" linked code[ind-1] is "+pluArray[ind-1].sz_linked_barcode);

			if (pluArray[ind].code.equals(pluArray[ind-1].sz_linked_barcode)){
				return true;
			}
		}

		SamMain.logger.fine("NO linked code!!!!");
		return false;
	}
	
	
	/*------------------------------------------------------------
	 * Method to check if there are item entries which belong to category group "surrogate"
	 * Note: surrogate items are signaled in pluArray when itemType = 5
	 *------------------------------------------------------------*/
	public boolean checkSurrogateItems(){
		
		for (int e=0; e<itemLines; e++){
			if (pluArray[e].voided )
				continue;
			// Only an exact itemType of 5 counts. A line with the split bit set, such as 0x85 =
			// 133, does not match.
			if ( pluArray[e].itemType  == 5 )
				return true;
		}
		return false;
	}

	
	/*------------------------------------------------------------
	 * Method to check if there are item entries of "course type"
	 * Note: course items are signaled in pluArray when itemType = 6
	 *------------------------------------------------------------*/
	public boolean thereIsCourseItem(){
		
		for (int e=0; e<itemLines; e++){
			if (pluArray[e].voided )
				continue;
			if ( pluArray[e].itemType  == 6 )
				return true;
		}
		return false;
	}
	
	/*------------------------------------------------------------
	 * Method to check if there are item entries which checked
	 * which stands for split payment in progress
	 * Note: checked items are signaled in pluArray by Plu.blChecked
	 *------------------------------------------------------------*/
	public boolean thereIsAnItemChecked(){
		
		for (int e=0; e<itemLines; e++){
			if (pluArray[e].voided )
				continue;
			if ( pluArray[e].blChecked  ) // When one checked item is encountered, split payment is in progress
				return true;
		}
		return false;
	}

	/*------------------------------------------------------------
	 * Method to get the index of "Separator course"
	 * Note: course items are signaled in pluArray when itemType = 6
	 *------------------------------------------------------------*/
	public int getCourseSeparatorIndex(){
		
		// Returns the index of the first non-voided course line (itemType 6), or -1 if there is
		// none.
		for (int e=0; e<itemLines; e++){
			if (pluArray[e].voided )
				continue;
			if ( pluArray[e].itemType  == 6 )
				return e;
		}
		return -1;
	}
	
	
	/*-------------------------------
	 * Sends a Read Fiscal Grand Total message to JHIM and wait for response
	 *-------------------------------*/
	public void getFiscalGrandTotal(Sam_2 ws){
		if(ws.getNoJhim() || !JhimConfig.bFiscalPrinterConfigured) {
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}

		
		// The wait loop below ends only when the reply handler sets this field away from -1. It
		// stays -1 on printer error, lock failure, stop or timeout, so callers must treat -1 as
		// "no value".
		fiscalPrinterGrandTotal =-1;	// this var is set to -1 to make sure the getFiscalGrandTotal is executed. At 
										// the end of this Method the value is suppozed to be != -1
		if (PrinterEvent.prnErr)
			return;
		
		if(!Lock.isLocked()){
			if (Lock.GetLock(ws) != 1){
				SamMain.logger.warning("GetLock failed! ReadFiscalGrandTotal message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "ReadFiscalGrandTotal",1,null,ws);
		// Replies are delivered by running the message spooler on this thread, so the loop polls
		// it until the reply arrives or 30000 ms (30 s) pass. There is no sleep between polls.
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		while (fiscalPrinterGrandTotal == -1 ){
			if (ws.isStopped())
				break;
			
			ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
			}
		}
		
		// The lock is released here even when it was already held on entry and not taken by this
		// call.
		Lock.release(this.getClass().getCanonicalName(),ws);
		
	}
	
	/*-------------------------------
	 * Sends a Read Fiscal Total message to JHIM and wait for response
	 *-------------------------------*/
	public void getFiscalTotal(boolean lockJhim, Sam_2 ws){

		if(ws.getNoJhim() || !JhimConfig.bFiscalPrinterConfigured) {
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}
		
		fiscalPrinterTotal=-1;	// this var is set to -1 to make sure the getFiscalTotal is executed. At the 
								// end of this Method the value is suppozed to be != -1
		if (PrinterEvent.prnErr) 		// If printer error, return without sending the request
			return;
		
		// Locking is up to the caller. With lockJhim false, the request goes out without taking
		// the JHIM lock.
		if(lockJhim && !Lock.isLocked()){
			if (Lock.GetLock(ws) != 1){
				SamMain.logger.warning("GetLock failed! ReadFiscalTotal message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "ReadFiscalTotal",1,null,ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		SamMain.logger.info("######### readFiscalTotal sent ########## ");
		
		while (fiscalPrinterTotal == -1 && !ws.isStopped()){
			ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
			}
		}

		SamMain.logger.info("######### readtFiscalTotal received "+fiscalPrinterTotal+" ########## ");
		
		if (lockJhim){
			Lock.release(this.getClass().getCanonicalName(),ws);
			SamMain.logger.info("JHIM Released getFiscalTotal() completed!");
		}
		
	}

	

	/*-------------------------------------------
	 * Sends ReadNumClosures message
	 *-------------------------------------------*/
	public void getFiscalClosureNumber(boolean lockJhim, Sam_2 ws)
	{
		if(ws.getNoJhim()){ 
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}
		
		// A closure number above 0 is kept and not requested again.
		if (ws.getFiscalClosureNumber() > 0){
			return;
		}

		if (PrinterEvent.prnErr){
			return;
		}

		if(lockJhim && !Lock.isLocked()){
			if (Lock.GetLock(ws) != 1){
				SamMain.logger.warning("GetLock failed! ReadNumClosures message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "ReadNumClosures",1,null,ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		// The wait depends on ws holding -2 until the reply comes, but this method does not set -2
		// itself. Any other value ends the wait at once.
		while (ws.getFiscalClosureNumber() == -2  && !ws.isStopped()){
			ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
 			}
		}
		
		if (lockJhim)
			Lock.release(this.getClass().getCanonicalName(),ws);
		
	}

	public void getFiscalSerialNumber(boolean lockJhim, Sam_2 ws)
	{
		if(ws.getNoJhim()){ 
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}
		
		// "nn" marks the serial number as not yet known. It is only requested while that marker is
		// present.
		if (!"nn".equalsIgnoreCase(ws.getSzFiscalSerialNumber())){
			return;
		}

		if (PrinterEvent.prnErr){
			return;
		}

		if(lockJhim && !Lock.isLocked()){
			if (Lock.GetLock(ws) != 1){
				SamMain.logger.warning("GetLock failed! ReadSerialNumber message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "ReadSerialNumber",1,null,ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		while ("nn".equalsIgnoreCase(ws.getSzFiscalSerialNumber()) && !ws.isStopped()){
			ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
			}
		}
		
		if (lockJhim)
			Lock.release(this.getClass().getCanonicalName(),ws);
		
	}
	
	/*------------------------------------------------------------
	 * Sends ReadFiscalReceiptNumber message to JHIM and wait for response
	 *------------------------------------------------------------*/
	public void getFiscalReceiptNumber(boolean lockJhim, Sam_2 ws){

		if(ws.getNoJhim()){ 
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}
		
		// The fiscal receipt number uses -2 as its waiting marker. The non-fiscal one uses -1.
		fiscalReceiptNumber = -2; 	// Reset so that the wait loop below lasts until a response arrives
		if (PrinterEvent.prnErr)
			return;

		if(lockJhim && !Lock.isLocked()){
			if (Lock.GetLock(ws) != 1){
				SamMain.logger.warning("GetLock failed! ReadFiscalReceiptNumber message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "ReadFiscalReceiptNumber",1,null,ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		while (fiscalReceiptNumber == -2  && !ws.isStopped()){
			ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
			}
		}

		if (lockJhim)
			Lock.release(this.getClass().getCanonicalName(),ws);

	}

	
	/*------------------------------------------------------------
	 * Sends ReadNonFiscalReceiptNumber message to JHIM and wait for response
	 *------------------------------------------------------------*/
	public void getNonFiscalReceiptNumber(boolean lockJhim, Sam_2 ws){
		if(ws.getNoJhim()){ 
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}
		
		nonFiscalReceiptNumber = -1; 	// Reset so that the wait loop below lasts until a response arrives
		if (PrinterEvent.prnErr)
			return;

		if(lockJhim && !Lock.isLocked()){
			if (Lock.GetLock(ws) != 1){
				SamMain.logger.warning("GetLock failed! ReadNonFiscalReceiptNumber message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "ReadNonFiscalReceiptNumber",1,null,ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		while (nonFiscalReceiptNumber == -1  && !ws.isStopped()){
			ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
			}
		}
		
		if (lockJhim)
			Lock.release(this.getClass().getCanonicalName(),ws);
	}
	

	/*------------------------------------------------------------
	 * Sends CheckZreadRequired message to JHIM and, if a daily closure
	 * is required, prompts the user to perform it
	 *------------------------------------------------------------*/
	public void checkZReadRequired(boolean lockJhim){
		// The null check must come before the equals call below.
		if (g_ws.userId == null){
			SamMain.logger.info("checkZReadRequired skipped because no userId!"); 
			return;
		}
		
		if (g_ws.userId.equals("zread")){
			SamMain.logger.info("checkZReadRequired not required for ZREAD user!"); 
			return;
		}
		if (g_ws.getNoJhim()){
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}
		
		boolean userResp=false;
		
		// After the wait, a timeout or missing reply leaves -1. That is treated the same as "not
		// required".
		zReadRequired = -1;
		if (PrinterEvent.prnErr)
			return;
		
		if(lockJhim && !Lock.isLocked()){
			if (Lock.GetLock(g_ws) != 1){
				SamMain.logger.warning("GetLock failed! CheckZreadRequired message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "CheckZreadRequired",1,null,g_ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		while (zReadRequired == -1  && !g_ws.isStopped()){
			g_ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
			}
		}

		// The lock is released before the user is prompted. The daily closure therefore runs
		// without the lock taken here.
		if (lockJhim)
			Lock.release(this.getClass().getCanonicalName(),g_ws);

		if ( zReadRequired == 1 ) {  // if true, user MUST perform daily closure!
			userResp = promptUserForZread();
			if (!userResp){
				SamMain.logger.warning("User "+g_ws.userId+" stopped login operation! Terminate Thread!");
				// Refusing the daily closure stops the whole worker, not just the login.
				g_ws._stop();
				return;
			}
		}
	}

	/*------------------------------------------------------------
	 * prompt the user to let close the daily
	 *------------------------------------------------------------*/
	private boolean promptUserForZread(){
		if (!g_ws.AreYouSure(g_ws.lh.getMsg(51477, 0), g_ws.lh.getMsg(51478, 0))){
			SamMain.logger.warning("User "+g_ws.userId+" has not performed daily closure!");
			return false; // this causes a thread termination in the caller
		}
		performDailyClosure(false,g_ws);
		return true; // return true to continue login operation
	}
	
	/*------------------------------------------------------------
	 * Method to build the list of surrogate items
	 *------------------------------------------------------------*/
	public String getSurrogateItems(){
		
		// The list begins with a line break and ends every entry with one. With no surrogate
		// items, the result is just "</br>".
		String szList="</br>";
		
		for (int e=0; e<itemLines; e++){
			if (pluArray[e].voided )
				continue;
			if ( pluArray[e].itemType  == 5 )
				szList += pluArray[e].code +" "+pluArray[e].descr + "</br>";
		}
		return szList;
		
	}
	
	/*------------------------------------------------------------
	 * This method retrieves the Campaign Id linked to the given logo.
	 * Returns 0 if no campaign is defined
	 *------------------------------------------------------------*/
	public int getActiveCampaignIdFromLogo(int Logo){
		String query = "SELECT n0_id from promodef.campaign where n0_logo_id = "+Logo+" LIMIT 1";
		int campaignid = 0;
		MainElvis.logger.info("Executing: "+query+"<end>");
		String result = SendYB.execute(1002, query, null);
		MainElvis.logger.info("Campaign Id is  "+result);
		try {
			// If the result does not parse, campaignid stays 0. It is returned only when the query
			// result is also reported as valid.
			campaignid=(Integer.parseInt(result));
		} catch (Exception e) {
			MainElvis.logger.info(e.getMessage());
		}
		if (BaseElvis.isQueryResultOk(result)){
			return campaignid;
		}else {
			MainElvis.logger.severe("ATTENTION! Campaign Id Not Defined");
		}
		return 0;
	}
	
	/*------------------------------------------------------------
	 * Method to add all the tenders already issued 
	 * Note: this Methods includes all not voided tenders, change, rounding
	 *------------------------------------------------------------*/
	public int partialPayment(){
		
		int toReturn=0;
		
		// Only the first tenderCount slots are summed, and empty slots are skipped rather than
		// ending the scan. Change entries are negative, so paying 100 with change -20 gives 80.
		for (int i=0; i<tenderCount; i++){
			if (tenderArray[i] == null)
				continue;
			if ( tenderArray[i].bVoided  )
				continue;
			toReturn+=tenderArray[i].amount;
		}
		
		return toReturn;
	}	
	
	
	/*------------------------------------------------------------
	 * This method checks whether the transaction is being split or not
	 *------------------------------------------------------------*/
	public boolean splitPaymentInProgress(){
		
		// The condition reduces to "checked, or itemType bit 0x80 set". Unlike the other scans
		// here, voided lines count too.
		int howMany = getItemLines();
		for (int e=0; e < howMany; e++){
			// Check itemType bit 7 (split item) and the checked flag
			if ( (pluArray[e].blChecked && (pluArray[e].itemType & 0x80) != 0x80) || (pluArray[e].itemType & 0x80) == 0x80)
				return true;
		}
		
		return false;
		
	}	
	
	
	/*------------------------------------------------------------
	 * This method checks whether there is any item left to pay by checking originalPluA
	 *------------------------------------------------------------*/
	public boolean splitItemsStillToPay(){
		
		// An empty originalPluA gives false.
		for (Plu p : originalPluA){
			if ( !p.blChecked ){
				return true;
			}
		}
		
		return false;
		
	}	
	
	public boolean isTransInProgress(){
		return transInProgress;
	}
	
}
