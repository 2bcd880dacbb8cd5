/*
 * Voids the current transaction held by Sam_2, either outright or while suspending it, and prints
 * a void slip. The two-argument constructor does all the work in order. It releases vouchers,
 * confirms coupons and cancels gift bookings, and exceptions from the last two are only logged. It
 * then sends the void to PIM, logs, prints and replaces T_Manager with a fresh TransactionManager.
 * Finally it cleans the cart on that new manager. The one-argument constructor is a shorter reset:
 * it always reports a suspended void and force-releases the lock.
 */
package Sam;

import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import java.rmi.RemoteException;

public class VoidAll implements MsgConstants{

	
	VoidAll(boolean susp, Sam_2 sam)
	{
		SamMain.logger.info("VOID Current " + "Xact. Suspend is "+susp );
		sam.T_Manager.releaseVouchers(null);
		sam.T_Manager.releaseDitechVouchers(false,-1,sam);
		try {
			//Confirm Unified Coupon
			UPBConfirm.confirmAll(sam);
		} catch (Exception e) { MainElvis.logger.warning(e.getMessage()); }
		//Cancel Fid Prenotation
		try {
			voidAllGiftBooking(sam);
		} catch (Exception e) { MainElvis.logger.warning(e.getMessage()); }
		 
		try{
			// A non-suspended void marks the transaction voided, tells PIM only if a transaction
			// is running, and logs it. A suspended one always notifies PIM with susp true and
			// skips the logging.
			if (!susp)
			{
				sam.T_Manager.setXACTVoided(true);
                if (sam.T_Manager.isTransInProgress())
                {
                	SamMain.logger.info("Send VOID to PIM"   );
                	sam.pim.hp.sendVoidCurrXToPim(susp);
            		SamMain.logger.info("Done!");
                }
                else
                	SamMain.logger.info("Transaction is not in progress do not send VOID to PIM");
    			
				//log Transaction and Void it!
				SamMain.logger.info("Before logPrintMail");
				
                // The logging flag is false only for device type 28.
                boolean _shoudLogXACT = sam.getDeviceType() != 28;
                
                sam.T_Manager.logPrintMail(
                	sam.operator_id,
                	_shoudLogXACT,
                	false,
                	false,
                	null,
                	false,
                	true,
                	sam
                );
				
				SamMain.logger.info("Before logHeaderRecord");
                sam.receiptDetails.logHeaderRecord(true, sam);
				SamMain.logger.info("After logHeaderRecord");
			}
			else
			{
				SamMain.logger.info("Send VOID to PIM for suspended transaction");
            	sam.pim.hp.sendVoidCurrXToPim(susp);
            	SamMain.logger.info("Done!");
			}
			SamMain.logger.info("before ws.sellItem.transExploded");
			if (sam.sellItem.transExploded != null)
				sam.sellItem.updateExploded(sam.sellItem.transExploded, 0);
			
			// The slip is skipped when the printer has reported an error, and it is never printed
			// for a suspended transaction. It must print before T_Manager is replaced, because it
			// reads the transaction number, total and start time from it.
			if (PrinterEvent.prnErr)
				SamMain.logger.severe("Broken printer!!");
			else if (susp == false)
				printVoidReceipt(sam);
			
			
			// If a RemoteException ends the block before this line, the old manager stays in place
			// and the cleanup below runs on it; otherwise setBookingTrans and cleanCart act on the
			// new manager.
			sam.T_Manager = new TransactionManager(sam); 
			SamMain.logger.info("after transactionmanager");
		} catch (RemoteException e) {
			MainElvis.logger.logException(e);
		}
		sam.cashMobileNik = null;
		sam.lastCode = null;

		
		sam.T_Manager.setBookingTrans(false);
		sam.T_Manager.cleanCart(false,true,sam);
		
		// Device type 17 is sent back to the table prompt after cleanup.
		if (sam.getDeviceType()==17)
		{
			sam.rgh.goToAskTable();
		}
	}
	
	private void printVoidReceipt(Sam_2 sam) {
		String line;
		
		// Builds a non-fiscal slip: a headline, then the transaction number, net total, start
		// time, store, terminal and user, then a rule line and the code line. Any UPB message is
		// printed into T_Manager.receipt rather than this local receipt.
		Receipt receipt = new Receipt();
		receipt.cleanReceiptDetails(sam);
		
		receipt.startNF(sam);
		receipt.printNFSpecial(" **** "+sam.lh.getMsg(51797, 0)+" **** ",1, 1, sam);
		receipt.printNF(" ", sam); 
		
		line = sam.lh.getMsg(51798, 0) + ": "+sam.T_Manager.getTransactionNumber();
		receipt.printNF(line, sam);
		
		line = sam.lh.getMsg(51712, 0) + ": "+sam.formatCurrency.getFormatted(sam.T_Manager.getNetTotal());
		receipt.printNF(line, sam);
		
		line = sam.lh.getMsg(51793, 0) + ": "+sam.T_Manager.getStartOfTransaction();
		receipt.printNF(line, sam);
		
		line = sam.lh.getMsg(51799, 0) + ": "+sam.device_id.storeid;
		receipt.printNF(line, sam);
		
		line = sam.lh.getMsg(51800, 0) + ": "+sam.Pos_id;
		receipt.printNF(line, sam);
		
		line = sam.lh.getMsg(51792, 0) + ": "+sam.userId;
		receipt.printNF(line, sam);
		
		receipt.printNF(" ", sam);
		
		receipt.printNF("__________________________", sam);
		
		receipt.printNF(" ", sam);
		printBottomLines(receipt, sam);
		
		receipt.endNF(sam);
		
		//If not null print the UPB Message
		if (sam.T_Manager.UPBbilling != null)
			sam.T_Manager.UPBbilling.print(sam.T_Manager.receipt, true, sam);
        receipt.printReceipt(false, true, true, sam);
		
		
	}
    public void printBottomLines(Receipt receipt, Sam_2 sam)
    {
        String botLine;
        
        // Store, terminal and transaction number are zero-padded and the user is right-aligned in
        // 8 characters. For example, store 12, terminal 3, user OP1 and transaction 45 give
        // 00012-00003-     OP1-0045. The caption line below labels these fields.
        botLine = String.format("%05d-%05d-%8s-%04d",sam.device_id.storeid,sam.Pos_id,sam.userId,sam.T_Manager.getTransactionNumber());

        receipt.printNF(" Neg -Term -Cassiere-Num.", sam);
        receipt.printNF(botLine, sam);
    }	
	/** 
	 * - reinizializzazione della transazione
	 * - VOID al PIM
	 * - rilascio forzato del lock JHIM
	 * 
	 */
	public VoidAll(Sam_2 sam) {
		// Nothing is logged or printed here: the manager is replaced first, then PIM gets a void
		// flagged as suspended, and then the lock is force-released.
		try {
			sam.T_Manager = new TransactionManager(sam);
		} catch (RemoteException e) {
			MainElvis.logger.logException(e);
		}
		sam.cashMobileNik = null;
		sam.lastCode = null;

		SamMain.logger.info("Send VOID to PIM"   );
    	sam.pim.hp.sendVoidCurrXToPim(true);
		SamMain.logger.info("VoidAll before thread closing Completed force release JHIM...");
		Lock.forceRelease(sam);
		SamMain.logger.info("VoidAll before thread closing Completed JHIM released!");
	}

	
	public void voidAllGiftBooking(Sam_2 sam){
		// Each booked line item is finished with Cancel; once any item exists, the scan walks the
		// whole pluArray.
		if(sam.T_Manager.getItemCount()>0){
			for(int i=0; i < sam.T_Manager.pluArray.length; i++){
				if(sam.T_Manager.pluArray[i].prenotazioneLineItemAddResult != null)
					SamMain.fidClient.prenotazioneFinish(sam.T_Manager.pluArray[i].prenotazioneLineItemAddResult, "Cancel");
			}
		}
	}
}
