package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;

import quataTo.InventoryResponseData;
import java.util.ArrayList;
import java.util.HashMap;

import jwebsocket.ParmVal;

import peldeTra.AcceptedMealVouchers;
import peldeTra.DenominationType;
import peldeTra.TenderRecord;

public class TransactionManager implements Cloneable, MsgConstants {
    public int tenderCount = 0;
    public int roundLogged = 0;
    public boolean needUPBConfirm = false;
    public Plu pluArray[] = new Plu[Parms.maxItem];
    public TenderRecord tenderArray[] = new TenderRecord[50]; 
    ArrayList<Customer> customerArray = new ArrayList<Customer>();
    ArrayList<AcceptedMealVouchers> upbMealVouchers = new ArrayList<AcceptedMealVouchers>();
    HashMap<String, String> usedDigitalCoupons = new HashMap<String, String>();
    
    private int changeAmt = 0;
    private Sam_2 g_ws;

	/**
	 * Voids one tender: reverses it on its device first, then marks it voided and rebuilds
	 * balanceDue from getNetTotal() and the remaining tenders. Returns false when idx is out of
	 * range, already voided, or an electronic meal voucher that cannot be voided.
	 */
	public boolean voidTenderEntry(int idx) {
        int runningTotal = getNetTotal();
        if (idx >= 0 && idx <= tenderCount && !tenderArray[idx].bVoided) {
            if ("GUNNEBO_SAFEPAY".equalsIgnoreCase(tenderArray[idx].tender_type)) {
                SamMain.logger.info("Sending cash back to GUNNEBO (" + tenderArray[idx].amount + ")");
                Gunnebo.UndoDeposit(tenderArray[idx].amount, g_ws);
            }
            if ("CASHMANAGEMENT".equalsIgnoreCase(tenderArray[idx].tender_type)) {
                Payment payment = new Payment();
                switch (Parms.changerType){
                case "JAVAPOS": payment.handleJavaposCM(getTenderIdByInd(idx),-tenderArray[idx].amount,g_ws);break;
                case "GLORY": 
                	//Per cancellare una tender CM di glory devo mandare un messaggio di cashout
                	//prima controllo l'inventario e poi scelgo i tagli più appropiati
                	SamMain.logger.info("Sending cash back to glory (" + tenderArray[idx].amount + ")");
                	// When Glory is offline nothing is dispensed, but the tender is still marked
                	// voided below.
                	if(Glory.isOnlineStatus()){
	                	Glory.Inventory(false, false, g_ws);
	                    // After printing the hand-count receipt, processing still goes on, and
	                    // getIrd() is checked for null next.
	                    if (!Glory.waitForInventoryResponse(g_ws)) {	
	                	    // Request expired, print hand counting ticket
	                    	BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");	
	                        Glory.printMissingChangeReceipt(tenderArray[idx].amount,0, g_ws);
	                    }
	                	InventoryResponseData ird = Glory.getIrd();
	                	if ((ird != null) && (ird.cash != null) && (ird.cash[1].denomination != null)) {
	        				// Denominations are sorted largest first before a combination is built
	        				// for the amount; only cash[1] is used.
	        				Glory.bubbleSortDescending(ird.cash[1].denomination);
	        				DenominationType[] denomtype = Glory.createDenominationForGlory(ird.cash[1].denomination,	tenderArray[idx].amount);
	        				// Null means no combination of the available denominations makes the
	        				// amount.
	        				if (denomtype == null) {
	        					Glory.handleErrorAndPrintReceipt(""+tenderArray[idx].amount, true, g_ws);
	        				} else {
	        					JsonArrayNodeBuilder pArray = g_ws.jsonFactory.BuildParmsArray(denomtype, MainElvis.logger);
	        					JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(new ParmVal("denom", pArray));
	        					Glory.CashOut(parm,g_ws);
	        					// Pumps queued messages until the cash-out completes, errors or
	        					// the socket stops. An expired lock is taken again with
	        					// GetLock(g_ws, 600) so the cash-out keeps running under the lock.
	        					while (true) {
	        						g_ws.messageSpooler.execute();
	        						//forzo un lock
	        						if (!Lock.isLocked()) {
	        							BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
	        							Lock.GetLock(g_ws, 600);
	        						}
	        						if (g_ws.isStopped() || Glory.thereIsAnErrorEvent()	|| Glory.isTransactionCompleted())
	        							break;
	        					}
	        					if (Glory.thereIsAnErrorEvent()) {
	        				    	Glory.handleErrorAndPrintReceipt(""+tenderArray[idx].amount, true, g_ws);
	        				   	}
	        				}
	        			} else {
	        				Glory.handleErrorAndPrintReceipt(""+tenderArray[idx].amount, true, g_ws);
	        			}
	                	
                	}
                	break;
                }
            }
            if ("CCARD".equalsIgnoreCase(tenderArray[idx].tender_type)) {
                // The card void is sent while holding the lock, which is released right after.
                Lock.GetLock(g_ws);
            	g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Void", 0, g_ws);
                Lock.release(getClass().getCanonicalName(), g_ws);
            }
            if ("RETURN_VOUCHER".equalsIgnoreCase(tenderArray[idx].tender_type)) {
                releaseVouchers(tenderArray[idx].szCouponCode);
            }
            if ("DIGITALCOUPON".equalsIgnoreCase(tenderArray[idx].tender_type)) {
            	voidDigitalCoupon(idx);
            }
            
            if ("UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tenderArray[idx].tender_type) && upbMealVouchers!=null){
            	// Only the first voucher linked to this tender index is cleared.
            	for(AcceptedMealVouchers mv: upbMealVouchers){
            		if (mv.tenderInd==idx 	){
            			mv.bToConfirm=false;
            			break;
            		}
            	}
            }
            
            if ("UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tenderArray[idx].tender_type))  { 
            	  SamMain.logger.info("usedVoucher "+(UPBRequest.usedVoucher!=null ? UPBRequest.usedVoucher.size() : "null")+
            			  " immediateConfirm "+g_ws.UPBr.getImmediateConfirm() + " needUpbConfirm " + needUPBConfirm);
            	
            	if(UPBRequest.usedVoucher!=null && UPBRequest.usedVoucher.size() > 0 && g_ws.UPBr != null) {
		          if (needUPBConfirm){
		        	  //se con conferma, void via pos
		        	  g_ws.UPBr.setVoidElectronicUPB(true);
		          }else{
		        	  //se immediata solo annullamento
		        	  SamMain.logger.warning("UPB Electronic with immediate confirm cannot be voided!");
		        	  // Returning here leaves the tender active and balanceDue untouched.
		        	  return false;
		          }
            	}
            }
            
            if ("CASH".equalsIgnoreCase(tenderArray[idx].tender_type)) {
                beSureToVoidAllCashEntries(idx);
            }
            // Marked before the loop so the recomputation below skips this entry.
            tenderArray[idx].bVoided = true;
            // Rounding and change tenders add to the balance, all others subtract. Example: net
            // total 1000, active card 300, active rounding 2 gives 702.
            int newBalanceDue = runningTotal;
            // Stops at the first empty slot.
            for (int e = 0; e < tenderCount; e ++) {
                if (tenderArray[e] == null)
                    break;
                if (!tenderArray[e].bVoided) {
                    if (isRoundingTender(tenderArray[e].tender_type) || tenderArray[e].bIsChange)
                    {
                        newBalanceDue += tenderArray[e].amount;
                        if (tenderArray[e].bIsChange)
                            changeAmt -= tenderArray[e].amount;
                    }
                    else
                        newBalanceDue -= tenderArray[e].amount;
                    SamMain.logger.info("NEW Balance Due is " + newBalanceDue);
                }
            }
            balanceDue = newBalanceDue;
            SamMain.logger.info("Balance Due AFTER adding voided tender = " + balanceDue + " tender entry value = " + tenderArray[idx].amount + " tenderType: " + tenderArray[idx].tender_type);
            return true;
        }
        return false;
    }
    /**
     * Runs only when an active rounding tender exists. It then voids every other cash and rounding
     * entry: cash amounts go back onto balanceDue, and rounding amounts come off it with the round
     * total reset. The entry at index is left to the caller.
     */
    private void beSureToVoidAllCashEntries(int index) {
        boolean needToVoidRounding = false;
        for(int e = 0; e < tenderCount; e++) {
            if (isRoundingTender(tenderArray[e].tender_type) && !tenderArray[e].bVoided) {
                needToVoidRounding = true;
                break;
            }
        }
        if(!needToVoidRounding)
            return;
        for(int e = 0; e < tenderCount; e++) {
            if (e != index) {
                if ("CASH".equalsIgnoreCase(tenderArray[e].tender_type) || isRoundingTender(tenderArray[e].tender_type)) {
                    if(!tenderArray[e].bVoided) {
                        tenderArray[e].bVoided = true;
                        SamMain.logger.info("Balance Due BEFORE voided cash or rounding tender = " + balanceDue);
                        if(!isRoundingTender(tenderArray[e].tender_type))
                            balanceDue += tenderArray[e].amount;
                        else {
                            setRoundTotal(0);
                            balanceDue -= tenderArray[e].amount;
                        }
                    }
                }
            }
        }
    }
    /**
     * Uses the first customer and its first loyalty code, so both must exist. A ReturnCode of 1
     * means the uncheck failed: an alert is logged and the accepted count is left unchanged.
     */
    public void voidDigitalCoupon(int idx) {
    	Customer cust = customerArray.get(0);
    	String response = "";
    	// Read before the remote call and decremented only on success.
    	int acceptedCoupons=getAcceptedDigitalCoupon();
    	response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(getCouponCode(idx), cust.loyalty[0].sz_code, g_ws.Store_id,getTransactionNumber(), g_ws.operator_id, 
    			g_ws.device_id.deviceid, usedDigitalCoupons.get(getCouponCode(idx)));
        DitechDigitalCouponCheckAnswer dcanswer = SamMain.fidClient.processResponse(response);
    	// parseInt throws NumberFormatException if ReturnCode is not numeric.
    	if (Integer.parseInt(dcanswer.ReturnCode) == 1){ 
    		BaseElvis.logAlert.exec(getTransactionNumber(), 1, "DIGITALCOUPON", "IMPOSSIBILE FARE UNCHECK DEL COUPON "+getCouponCode(idx), g_ws.operator_id,"SAM", g_ws);
    		BaseElvis.logger.severe("--->> Unable to uncheck digital coupon " + getCouponCode(idx));
	    } else {
	    	JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(new ParmVal("Title", "Digital Coupon"), 
					new ParmVal("Info1", "coupon " + getCouponCode(idx)),
					new ParmVal("Info2",dcanswer.PosMessage),
					new ParmVal("Info3",g_ws.lh.getMsg(51732, 0)),
					new ParmVal("Button", g_ws.lh.getMsg(50236, 0)),
					new ParmVal("Callback","CALLBACK_ABORT"));;
					g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm,null, null, 0, g_ws);
					// Blocks until the operator dismisses the dialog.
					g_ws.waitSync.execute("GENERIC_INPUT", false);
					g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,	g_ws);
					setAcceptedDigitalCoupon(acceptedCoupons-1);
					
	    }
    }
    public void addTender(TenderRecord tender) {
        addTender(tender, 0);
    } 
    /**
     * Stores a clone, so later changes to the caller's record do not reach the array. The array
     * holds 50 entries and nothing here checks tenderCount against that.
     */
    public void addTender(TenderRecord tender, int logMode) {
        try {
            tenderArray[tenderCount] = (TenderRecord)tender.clone();
        } catch (CloneNotSupportedException e) {
            SamMain.logger.warning(e.getMessage());
            e.printStackTrace();
        }
        // A negative, active, non-rounding amount is change given, and changeAmt keeps it
        // positive. Example: -300 gives 300.
        if (tenderArray[tenderCount].amount < 0 && !tenderArray[tenderCount].bVoided && !isRoundingTender(tenderArray[tenderCount].tender_type)) {
            changeAmt = tenderArray[tenderCount].amount * -1;
            SamMain.logger.info("Setting changeAmt " + changeAmt + " tenderCount: " + tenderCount);
        }

        // With logMode 0, rounding adds to the balance and is remembered in roundLogged. Otherwise
        // a positive balance is reduced, and a negative balance (change owed) moves toward zero
        // when the amount is negative. Example: due 1000, tender 1200 gives -200, then change -200
        // gives 0. Any other logMode simply adds the amount.
        if (logMode == 0) {
            SamMain.logger.info("Tender Amount: " + tenderArray[tenderCount].amount);
            SamMain.logger.info("Tender Type: " + tenderArray[tenderCount].tender_type);
            SamMain.logger.info("logMode = 0  balanceDue before = " + balanceDue);
            if (!tenderArray[tenderCount].bVoided && isRoundingTender(tenderArray[tenderCount].tender_type)) {
                balanceDue += tenderArray[tenderCount].amount;
                roundLogged = tenderArray[tenderCount].amount;
            }
            else
                if (balanceDue < 0)
                    if (tenderArray[tenderCount].amount < 0)
                        balanceDue -= tenderArray[tenderCount].amount;
                    else
                        balanceDue += tenderArray[tenderCount].amount;
                else
                    balanceDue -= tenderArray[tenderCount].amount;
            SamMain.logger.info("logMode = 0  balanceDue after = " + balanceDue);
        } else {
            SamMain.logger.info("logMode != 0  balanceDue before = " + balanceDue);
            balanceDue += tenderArray[tenderCount].amount;
            SamMain.logger.info("logMode != 0  balanceDue after = " + balanceDue);
        }
        // Any tender that is not cash or cash management drops the rounding.
        if (!isCashOrCashMngTender(tenderArray[tenderCount].tender_type)) {
            SamMain.logger.info("setto round a zero BalanceDue: " + balanceDue);
            setRoundTotal(0);
        }
        if (tenderArray[tenderCount].currency != null)
            SamMain.logger.info("BUY RATE OF TENDER : " + tenderArray[tenderCount].currency.n0_buy_rate);
        SamMain.logger.info("Add tenderArray[" + tenderCount + "] tender[" + tender.n0_id + "].id_to_log[" + tender.n0_tender_id_to_log + "].descr[" + tender.sz_default_descr + "].type[" + tender.tender_type + "].amount[" + tenderArray[tenderCount].amount + "].voided[" + tenderArray[tenderCount].bVoided + "] tndCount [" + (tenderCount + 1) + "]");
        tenderCount++;
    }
    private int itemLines = 0;
    private int balanceDue = 0;
   
    /**
     * Counts active items of itemType 1 among the first itemLines entries.
     */
    public int howManyBolloneSold() {
    int howMany=0;
    	for(int e=0;e<itemLines;e++){
    		if(!pluArray[e].voided && pluArray[e].itemType==1)
    			howMany++;
    		}
    	return howMany;
    }
    /**
     * Reads the last item line, so at least one item must exist.
     */
    public boolean bolloneNotAllowed() {
    	SamMain.logger.info("Exclude bolloni is "+pluArray[itemLines-1].exclude_bolloni);
    	if(pluArray[itemLines-1].exclude_bolloni)
    		return true;
    	else
    		return false;
    }
    public boolean itemAlreadyDiscounted() {
    	//Prendo i discount dell'entry corrente
    	int disc = g_ws.pim.hp.getDiscountsForThisEntry(itemLines, 2, 0, false);
    	if(disc>0)
    		return true;
    	else
    		return false;
    }
    public boolean notDiscountableItem() {
    	// Reads the last item line, so at least one item must exist.
    	int discountable = pluArray[itemLines-1].discountable ? 1 : 0;
    	SamMain.logger.info("Item is discountable "+discountable);
    	if(discountable != 0)
    		return false;
    	else
    		return true;
    }
    public boolean isSacchettone() {
    	// Reads the last item line; a null barcode type counts as not a sacchettone.
    	String type = g_ws.barManager.getBarcodeType(pluArray[itemLines-1].code);
    	if(type==null)
    		return false;
    	if(type.equalsIgnoreCase("SACCHETTONE")){
    		SamMain.logger.info("Is sacchettone!!");
    		return true;
    	}else
    		return false;
    }
    /**
     * Resets the cart screen. Device types 22 and 20 get a fixed banner, others get the operator,
     * store, device and transaction; without a store the banner stays a blank.
     */
    public void cleanCart(boolean bSkipCartClose, boolean _deprecated, Sam_2 ws) {
                String logIn = " ";
                String statusMsg = "";
        if (ws.store != null) {
            // Shows the log store number unless it is null or empty, in which case the store id is
            // shown.
            String storeToShow = (ws.store.n0logstorenumber != null && !ws.store.n0logstorenumber.equalsIgnoreCase("")) ? ws.store.n0logstorenumber : ws.store.n0storeid;
                        String device;
                        if (ws.deviceOptions.bl_show_device_number)
                                device = "" + ws.device_id.devicenumber;
                        else
                                device = "" + ws.device_id.deviceid;
            if (ws.getDeviceType() == 22)
                logIn = "*** " + ws.lh.getMsg(51446, 0) + " ***";
            else if (ws.getDeviceType() == 20)
                logIn = "*** " + ws.lh.getMsg(51447, 0) + " ***";
            else 
                logIn = ws.lh.getMsg(51462, 0) + ": " + ws.operatorLogIn.theUser.user + " - " +
                                ws.lh.getMsg(61, 0) + ": " + storeToShow + " - " +
                                ws.lh.getMsg(62, 0) + ": " + device + " - " +
                                ws.lh.getMsg(51463, 0) + ": " + ws.T_Manager.getTransactionNumber();
        }
        ws.jsonFactory.sendJson("GUI", "CLEAN", 
                        ws.jsonFactory.BuildParms(new ParmVal("Val", logIn),
                                        new ParmVal("SkipCartClose", bSkipCartClose)), null, null, 0, ws);
        ws.jsonFactory.sendJson("GUI", "CUSTOMER", 
                ws.jsonFactory.BuildParms(new ParmVal("Val", " ")), null, null, 0, ws);
        ws.jsonFactory.sendJson("GUI", "COMMENT", 
                ws.jsonFactory.BuildParms(new ParmVal("Val", logIn)), null, null, 0, ws);
        if ( ws.getDeviceType() == 20 && Scale.initialized)        	
        	Scale.resetScale("empty:scale",ws);       
        // Shows the printer state after the reset.
        statusMsg = PrinterEvent.prnErr ? "[2] Checking printer..." : "Printer ok";
        g_ws.jsonFactory.sendJson("GUI", "XACTINFO", 
        		g_ws.jsonFactory.BuildParms(new ParmVal("Val", statusMsg), new ParmVal("Type", "_prtStatus")), null, null, 0, g_ws);
    	}
}
