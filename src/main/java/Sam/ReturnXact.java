/*
 * Runs the refund and void-previous flows at the terminal. exec(boolean, ...) sets the mode and
 * shows a numeric input prompt, and the entered code is passed to exec(String, ...), which looks
 * up the earlier transaction and copies its store, terminal, number and date into the public
 * fields. In refund mode it fetches the loyalty card if the transaction had one, shows the item
 * selection and resumes the transaction for refund. In void-previous mode it either resumes the
 * transaction fiscally or performs a non-fiscal void and prints a receipt. The isVoidPrevXact flag
 * is shared by these calls and is reset to false on the offline, abort and not-found paths of
 * void-previous.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.rmi.RemoteException;

import jwebsocket.ParmVal;

import peldeTra.VoidPrevHdr;

public class ReturnXact implements MsgConstants
{
	public String store;
	public String pos;
	public String xact;
	public String date;
	
	/**
	 * Holds the transaction found by the last lookup; exec(String) sets it and only
	 * resetRefundDetails clears it.
	 */
	private TransactionList retXactDetails;
	/**
	 * Card number returned by getCustomerCard, or null when none was found; exec(String) later
	 * passes a non-null value to the customer lookup.
	 */
	private String 			customerCard;
	
	/**
	 * Selects void-previous mode (lookup type 4) or refund mode (lookup type 2); prompt and
	 * exec(String) both read it.
	 */
	private boolean isVoidPrevXact = false;
	
	public TransactionList getRetXactDetails()
	{
		return retXactDetails;
	}
	
	public String getRefundCustomerCard()
	{
		return customerCard;
	}
	
	public void resetRefundDetails()
	{
		customerCard 	= null;
		retXactDetails 	= null;
	}
	
	public boolean isVoidPrevXact()
	{
		return isVoidPrevXact;
	}
	
	public void setVoidPrevXact(boolean isVoidPrevXact)
	{
		this.isVoidPrevXact = isVoidPrevXact;
	}
	
	/**
	 * Asked only when the user aborts the refund prompt and isRTConfigured() is false; a yes marks
	 * the transaction as an offline refund.
	 */
	private boolean askForFreeReturn(Sam_2 ws)
	{
		return ws.AreYouSure(ws.lh.getMsg(50279, 0), ws.lh.getMsg(50370, 0));
	}
	
	private boolean askForTransactioREturn(Sam_2 ws)
	{
		return ws.AreYouSure(ws.lh.getMsg(51280, 0), ws.lh.getMsg(51281, 0));
	}
	
	/**
	 * The mode is stored before prompting because prompt and the exec(String) it calls read the
	 * field rather than a parameter.
	 */
	public void exec(boolean isVoidPrevXact, Sam_2 ws)
	{
		this.isVoidPrevXact = isVoidPrevXact;
		prompt(ws);
	}

	private void prompt(Sam_2 ws) 
	{
		String ns = SendYB.execute(1005, null, ws);
		// Only the literal OFFLINE, in any letter case, counts as offline; any other reply,
		// including null, counts as online.
		boolean is_online 	= !"OFFLINE".equalsIgnoreCase(ns) ;
		
		String [] waitFor 	= new String[2];
		String szTitle 		= isVoidPrevXact ? ws.lh.getMsg(51822, 0) : ws.lh.getMsg(50140, 0);
		
		Scanner.enable(ws, true);
		
		if (!is_online)
		{
			// Void-previous cannot run offline: the message waits for the user to dismiss it, and
			// the flag is cleared so the next call starts in refund mode.
			if (isVoidPrevXact)
			{
				ws.dialogMsg(ws.lh.getMsg(50129, 0), 
						ws.lh.getMsg(51764, 0), "notfound.png");
				
				ws.waitSyncCallBack.execute("GENERIC_INPUT", false); 
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", 
						null, null, null, 0, ws);
				
				SamMain.logger.warning("VOID PREVIOUS not executed because OFFLINE!");
				isVoidPrevXact = false;
				return;
			}
			// An offline refund needs both the device option and the user's confirmation; either
			// way the method returns without looking anything up.
			if (ws.deviceOptions.bl_allow_refund_in_offline_mode)
			{
				boolean goOnWithRefund = 
					ws.AreYouSure(
							ws.lh.getMsg(50129, 0), 
							ws.lh.getMsg(50139, 0), "question.png", null);
						
				if (goOnWithRefund)
				{
					ws.T_Manager.setOfflineRefundXct(true);
					ws.dialogMsg(ws.lh.getMsg(51752, 0), 
							ws.lh.getMsg(51753, 0), "notfound.png");
				}
			}
			else
			{
				ws.dialogMsg(ws.lh.getMsg(50129,0), 
						   ws.lh.getMsg(51754,0),"notfound.png");
		
				ws.waitSyncCallBack.execute("GENERIC_INPUT", false); 
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", 
						null, null, null, 0, ws);
			}
			
			return;
		}		
		
		// Accepts a numeric entry of 1 to 13 characters with an empty default.
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(									
				new ParmVal("Title", szTitle ),
				new ParmVal("Image", "invoice.png"),
				new ParmVal("Label", ws.lh.getMsg(50141, 0)),
				new ParmVal("Type", "NUMERIC"),
				new ParmVal("Mask", "0"),
				new ParmVal("Minlen", "1"),
				new ParmVal("Maxlen", "13"),				
				new ParmVal("Default", ""),
				new ParmVal("Callbackconfirm", "CALLBACK"));
								
		waitFor[0] = "GENERIC_INPUT";
		waitFor[1] = "LOOKUP";
		
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
		// Returns on either a GENERIC_INPUT or a LOOKUP event, yielding the entered value or "-1".
		String tmp = ws.waitSync.execute(waitFor, true);

		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", 
				null, null, null, 0, ws);
		
		// "-1" means the user aborted; in refund mode without RT configured, the user is still
		// offered a free return.
		if (tmp.equalsIgnoreCase("-1"))
		{
			SamMain.logger.info("User aborted " + (isVoidPrevXact ? "VOID PREVIOUS" : "REFUND" ));

			if (!isVoidPrevXact)
			{
				if (!ws.isRTConfigured())
				{
					if (askForFreeReturn(ws))
					{
						ws.T_Manager.setOfflineRefundXct(true);
					}					
				}
			}
			
			SamMain.logger.info("Set isVoidPrevXact to false");
			isVoidPrevXact = false;
			
			return;
		}
		
		// Any other value is treated as the code of the transaction to look up.
		exec(tmp, ws);
	}
	
	private String getCustomerCard(TransactionList tl, Sam_2 ws)
	{
		// Changes tl.timestamp in place into a quoted SQL literal: 'T' becomes a space, and 'Z'
		// and ".000" are removed. tl is the same object stored in retXactDetails, so it keeps this
		// form, while the date field was copied before this call.
		tl.timestamp = "'" + tl.timestamp.replace("T", " ") + "'";
		tl.timestamp = tl.timestamp.replace("Z", ""); 
		tl.timestamp = tl.timestamp.replace(".000", ""); 
		
		String sz_query = 				
				"SELECT sz_customer_no " +
				"FROM public.rdb_log_cust_account " +
				"WHERE n0_operator_no = " + tl.operator + " " +
				"AND n0_terminal_no = " + tl.pos + " " +
				"AND n0_xact_no = " + tl.xactnumber + " " +
				"AND dt_time_stamp >= " + tl.timestamp + " " +
				"LIMIT 1";
		
		SamMain.logger.info("Query to get customer card: " + sz_query);
		
		// Returns the query result as the card only when isQueryResultOk accepts it; otherwise
		// returns null.
		String q_result = SendYB.execute(1009, sz_query, ws); 
		
		SamMain.logger.info("Reult is: " + q_result);
		
		if (!BaseElvis.isQueryResultOk(q_result))
		{
			SamMain.logger.info("NO Customer card associated to refund transaction!");
			return null;
		}
			
		SamMain.logger.info("Found Customer card [" + q_result + "] associated to refund transaction");
		
		return q_result;
	}
	
	public void exec(String barcode, Sam_2 ws)
	{
		TransactionList transToRefund 					= null;
		String 			checkGloryPayment 				= "";
		String 			checkQueryResult 				= "";
		// Clears any abort message left by an earlier call so that it is not shown for this
		// lookup.
		ws.suspendResume.setSzAbortVoidPrevMsg(null); 
		 
		SamMain.logger.info("Resume transaction " + (!isVoidPrevXact ? " to refund" : " for VOID Previous") + "... barcode is: [" + barcode + "]");
		
		try
		{
			if (!isVoidPrevXact)
				transToRefund = ws.suspendResume.getTidStoreXctTimeStamp(
					barcode, 2, ws);
			else
				transToRefund = ws.suspendResume.getTidStoreXctTimeStamp(
						barcode, 4, ws);
			
			if (transToRefund == null) 
			{
				// On a failed lookup, closes the search and info dialogs with 1 s and 0.5 s pauses
				// between the GUI commands.
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",	null, null, null, 0, ws);
				
				try { Thread.sleep(1000); } catch (InterruptedException e) {e.printStackTrace(); }

				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE",	null, null, null, 0, ws);
				
				try { Thread.sleep(500); }       catch (InterruptedException e) {e.printStackTrace(); }
				
				if (isVoidPrevXact)
				{
					// Void-previous shows a message only when the lookup supplied one; refund
					// falls back to message 50142.
					String errMsg = ws.suspendResume.getSzAbortVoidPrevMsg() ;
					if (errMsg != null)
						ws.dialogMsg(ws.lh.getMsg(51723, 0), 
								     errMsg, 
								     "notfound.png");
					
					isVoidPrevXact = false;
					
					return;
				}
				
				String errMsg = ws.suspendResume.getSzAbortVoidPrevMsg();
				if (errMsg == null)
					errMsg = ws.lh.getMsg(50142,0);
				
				ws.dialogMsg(ws.lh.getMsg(50140, 0), 
						     errMsg, 
						     "notfound.png");
				
				MainElvis.logger.warning("Transaction to refund errMsg: " + errMsg);
				
				customerCard = null;
				
				ws.waitSyncCallBack.execute("GENERIC_INPUT", true); 
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", 
						null, null, null, 0, ws);
				
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",
						null, null, null, 0, ws);
				
				return;
			}
			
			store 		= transToRefund.store;
			pos 		= transToRefund.pos;
			xact 		= transToRefund.xactnumber;
			date 		= transToRefund.timestamp;
			// A value ending in ".000Z" loses that suffix and gets a space in place of 'T'; other
			// fractional digits are kept.
			date 		= date.replace("T", " ");
			date 		= date.replace(".000Z", "");
			retXactDetails = transToRefund;
			
			if (!isVoidPrevXact)
			{
				// The card is fetched only for loyalty transactions; otherwise customerCard keeps
				// its previous value.
				if (transToRefund.bl_loyalty) customerCard = getCustomerCard(transToRefund, ws);
						
				// Multi-selection is enabled before the prompt so several items can be chosen for
				// refund.
				ws.gS.setMultiSelect(true);
				
				ws.gS.prompt( 
						5, 
						0, 
						"refund", 
						"SELECT", 
						ws.lh.getMsg(51823, 0), 
						"", 
						"REFUND_ITEM", 
						"ITEMDETAIL", 
						true, 
						false, 
						null, 
						ws); 
				
				ws.suspendResume.resume(store, pos, xact, 2, date, false, ws);
					
				// Nothing left to refund: inform the user and close the dialogs
				if (!isVoidPrevXact && ws.suspendResume.allItemsAreRefunded())
				{ 
					ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE",	null, null, null, 0, ws);
						
					ws.dialogMsg(
							ws.lh.getMsg(50140, 0), 
							ws.lh.getMsg(50865, 0), 
							"notfound.png");
						
					MainElvis.logger.warning("All item are Refunded");
					customerCard = null;
						
					ws.waitSyncCallBack.execute("GENERIC_INPUT", true); 
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE",
							null, null, null, 0, ws);
					
					ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", 
							null, null, null, 0, ws); 
				}
			}			
			else
			{
				// With RT configured the void goes through resumeVoidPrev; otherwise the
				// non-fiscal path asks for confirmation and prints its own receipt.
				if (ws.isRTConfigured())
					ws.suspendResume.resumeVoidPrev(store, pos, xact, date, ws); 
				else
					perforNonFiscalVoidPrev(transToRefund, ws);
			}			
		}
		catch (RemoteException e)
		{
			// A RemoteException is only logged, and the card step below still runs with whatever
			// customerCard holds.
			MainElvis.logger.logException(e);
		}
						
		if (customerCard != null)
		{
			// The lookup is skipped when a refund invoice number is set (not "-1") and the card
			// contains "#CUSTID#".
			if (!ws.T_Manager.getRefundInvoiceNum().equalsIgnoreCase("-1") &&
					 customerCard.contains("#CUSTID#"))
			{
				return;
			}	
									
			ws.customerLookup.lookup(customerCard);
		}
	}
	
	/**
	 * Normalizes t.timestamp without quotes, asks for confirmation, reads the master sequence and
	 * amount from rdb_log, logs header type 25 with them and prints the void receipt.
	 */
	public void perforNonFiscalVoidPrev(TransactionList t, Sam_2 ws)
	{
		t.timestamp = t.timestamp.replace("T", " ");
		t.timestamp = t.timestamp.replace("Z", ""); 
		t.timestamp = t.timestamp.replace(".000", ""); 
		
		BaseElvis.logger.info("Performing Void PREV for Xact " + t.xactnumber + " Pos " + t.pos + " Store " + t.store + " date " + t.timestamp);
		
		if (ws.AreYouSure(ws.lh.getMsg(70, 0) + " " + t.xactnumber, ws.lh.getMsg(37, 0), "question.png", null))
		{
			String qry = "SELECT master_sequence, n2_amount_price FROM rdb_log WHERE n0_unique_str_no = "+
							    t.store + " AND n0_terminal_no = " + t.pos + " AND n0_xact_no = " + t.xactnumber +
							    " AND dt_time_stamp_st = '" + t.timestamp + "'" ;	
			
			String result = SendYB.execute(1008, qry, ws);
			if (BaseElvis.isQueryResultOk(result))
			{
				BaseElvis.logger.info("Void Prev Header result " + result);
				
				// Only the first row of the result is used for the header and the receipt.
				VoidPrevHdr [] hdr = BaseElvis.gson.fromJson(result, VoidPrevHdr[].class);
				BaseElvis.logger.info("Original Master Sequence = " + hdr[0].master_sequence + " amount = " + hdr[0].n2_amount_price);
							
				ws.T_Manager.logHeader(25, false, null, hdr[0].master_sequence, hdr[0].n2_amount_price, ws);
			
				printVoidedXactReceipt(ws.operator_id, t.timestamp, t.store, t.xactnumber, hdr[0].n2_amount_price, ws);
			}
			else
				BaseElvis.logger.severe("Error retrieving original master sequence = " + result);
		}
	}
	
	/**
	 * Builds a non-fiscal receipt between startNF and endNF with the transaction number, date,
	 * formatted total, store and cashier, then prints it.
	 */
	public void printVoidedXactReceipt(int cashier, String dt, String store, String xact, int xTot, Sam_2 ws) 
	{
		Receipt r = new Receipt();
		
		r.cleanReceiptDetails(ws);
        r.startNF(ws);
        r.printNFSpecial(ws.lh.getMsg(51767, 0), 1, 1, ws);
        r.printNF(" ", ws);
        r.printNF(ws.lh.getMsg(51765, 0) + ": " + xact, ws);
        r.printNF(ws.lh.getMsg(51793, 0) + ": " + dt, ws);
        r.printNF(ws.lh.getMsg(51794, 0) + ": " + ws.formatCurrency.getFormatted(xTot), ws);
        r.printNF(ws.lh.getMsg(51795, 0) + ": " + store, ws);
        r.printNF(ws.lh.getMsg(51792, 0) + ": " + cashier, ws);
        r.printNF(" ", ws);
        r.printNF("__________________________", ws);
        r.printNF(" ", ws);
        
        ws.printStandardBottomLines(r, ws);
        
        r.endNF(ws);
        
        r.printReceipt(false, true, true, ws);
	}
}
