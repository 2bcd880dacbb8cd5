package Sam;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.XactNumber;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jwebsocket.ParmVal;

import org.apache.commons.collections4.multimap.HashSetValuedHashMap;

import rtresponses.CyviRelResponseSignature;
import peldeTra.ReturnPoints;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

public class TransactionManager implements Cloneable, MsgConstants {
	
	ArrayList<Customer> customerArray = new ArrayList<Customer>();

	ArrayList<Plu> originalPluA = new ArrayList<Plu>();

	/** must be cleared by reset All **/
	/** group digital coupons already used **/
	HashMap <String, String> usedDigitalCoupons = new HashMap<String, String>();

	public boolean digitalCouponUsedAsDiscount=false;
	public HashSetValuedHashMap <Integer, ReturnPoints> elvisReturnPoints = new HashSetValuedHashMap<Integer, ReturnPoints>();
	/**
	 * Holds at most Parms.maxItem lines per transaction; resetAll replaces the whole array.
	 */
	public Plu[] pluArray = new Plu[Parms.maxItem]; // Number of Maximum
													// Items allowed in
													// transaction
	public TenderRecord[] tenderArray = new TenderRecord[50];
	private TransactionList t_resumed = null;
	private Sam_2 g_ws;
	private TransactionList[] transArray = null;
	private CyviRelResponseSignature srtResponse = null;
	private String campaignDescrForBollini = "";
	private String customerDetails = null;
	private boolean transInProgress = false;
	private boolean offlineRefundXct = false;
	private boolean xctWithSplitPayment = false;
	private String refundInvoiceNum = "-1";
	/**
	 * This value holds until resetAll draws a transaction number, unless doNotIncreaseXnum is set.
	 */
	private int transactionNumber = 1234;
	private int itemCount = 0;
	private int comboItemCount = 0;
	private int refundVoucherCount = 0;
	public int tenderCount = 0;
	private int roundTotal = 0;
	private int xact_type = 0;
	private int acceptedDigitalCoupon = 0;
	int tempBookedPoints = 0;
	int campaignIdToLog = 0;
	int initiativeIdToLog = 0;
	boolean xactVoided = false;
	private int returnedPoints = 0;
	public int roundLogged = 0;
	public int comboSum = 0;
	private String cig_code = null;
	private String cup_code = null;
	private boolean exporter = false;
	private boolean exemptCust = false;
	private int docType = 0;
	private boolean ddtWithoutAmounts = false;
	private boolean preBill = false;
	private boolean isBookingTrans = false; 
	private int celiacAmount = 0;
	private int maxTicketAmount = 0;
	private int maxPercTicketAmount = 0;
	private int runningTotal = 0;
	private int appliedDiscountByGCC = 0;
	private int discountableTotal = 0;
	private int balanceDue = 0;
	private int itemVoided = 0;
	private int itemLines = 0;
	private int changeAmt = 0;
	private int discTotPerc = 0;
	private int discTotAllw = 0;
	private int discItemSum = 0;
	private int totPoints = 0;
	private int itemPoints = 0;
	private int discRefundItem = 0;
	private int employeeDiscount = 0;
	private int howManyEmployeeDisc = 0;
	public boolean bl_pre_pay_card = false;
	public boolean bl_voucher = false;
	public boolean bl_loyalty = false;
	private boolean invoice = false;
	private boolean automaticPrintInvoice = false;
	public HashMap<Integer, VatTable> vatTable = new HashMap<Integer,VatTable>();
	public EftBilling billing;
	public EftBilling UPBbilling;
	public boolean needUPBConfirm = false;
	public String customerToInvoice = null;
	public int splitTenderAmount = 0;
	public int printDirectVoucher = 0;
	private String defaultItemRefCode = null;
	public boolean processAllContingents = false;
	
	public void resetAll(boolean markPaidItems, boolean doNotIncreaseXnum) throws RemoteException {
		SamMain.logger.info("Reset All!!");
		SamMain.eureCartClient.cleanCurrentOrder();
		g_ws.itemInd = null;
		// this should be set after payment received by iccomm or if NEW XACT
		// pressed
		if (markPaidItems && originalPluA.size() != 0) {
			for (Plu p : originalPluA) {
				// Paid lines are flagged by setting the 0x80 bit of itemType; only checked lines
				// whose n0Kitchen is not 100 get the flag.
				if (p.blChecked && p.n0Kitchen != 100) {
					p.itemType = (p.itemType | 0x80);
				}
			}
		}

		if (!Drawer.isDrawerOpened()) {
			if (g_ws.deviceOptions != null) {
				g_ws.display2x20.Out(g_ws.deviceOptions.sz_salutation_msg, 0, 0, g_ws);
			} else {
				g_ws.display2x20.Out("  *** BENVENUTI ***                    ", 0, 0, g_ws);
			}
		}
		// When doNotIncreaseXnum is true the current transactionNumber is kept, and log lines keep
		// the same leading string.
		if (!doNotIncreaseXnum) {
			XactNumber xactNumber;
			
			if (g_ws.deviceOptions != null) {
				xactNumber = new XactNumber(g_ws.deviceOptions.n0_max_xact_num, g_ws.deviceOptions.bl_reset_xact_num_daily);
			} else {
				xactNumber = new XactNumber();
			}

			// Busy-waits in 10 ms steps until no other transaction number request is running, so
			// two requests never overlap; an interruption is ignored and the wait goes on.
			while (XactNumber.bInside) { // wait while another transaction number request is in progress
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			transactionNumber = xactNumber.getXactNum(g_ws);
			SamMain.logger.info("New XACT number is " + transactionNumber);
		} else {
			SamMain.logger.info("Skipped increase of Trans number, still " + transactionNumber);
		}
		if (g_ws != null) {
			// The log prefix is "posId:xactNum", e.g. Pos_id 3 and transaction 57 give "3:57".
			String s = String.format("%d:%d", g_ws.Pos_id, transactionNumber);
			SamMain.logger.SetLeadingString(s);
		} else {
			SamMain.logger.info("g_ws is = null");
		}
		usedDigitalCoupons.clear();
		transArray = null;
		pluArray = new Plu[Parms.maxItem];
		tenderArray = new TenderRecord[50];
		customerDetails = null;
		customerToInvoice = null;
		customerArray = new ArrayList<Customer>();
		g_ws.custArray = new Customer[5];
		g_ws.customer4Invoice = null;
		g_ws.customerLookup.resetDitechData();
		vatTable = new HashMap<Integer,VatTable>();
		setPaymentInProgress(false);
		g_ws.pim.hp.resetMap();
		if (g_ws.vex != null) {
			g_ws.vex.setVatExemptRate(-1);
		}
		//reset vouchers
		bl_pre_pay_card = false;
		bl_voucher = false;
		bl_loyalty = false;
		roundLogged= 0;
		splitTenderAmount = 0;
		refundVoucherCount = 0;
		itemCount = 0;
		comboItemCount = 0;
		tenderCount = 0;
		celiacAmount = 0;
		maxTicketAmount = 0;
		maxPercTicketAmount = 0;
		runningTotal = 0;
		discountableTotal = 0;
		appliedDiscountByGCC = 0;
		roundTotal = 0;
		balanceDue = 0;
		itemVoided = 0;
		itemLines = 0;
		changeAmt = 0;
		transInProgress = false;
		xctWithSplitPayment=false;
		discTotPerc = 0;
		discTotAllw = 0;
		discItemSum = 0;
		totPoints = 0;
		itemPoints = 0;
		discRefundItem = 0;
		employeeDiscount = 0;
		howManyEmployeeDisc = 0;
		digitalCouponUsedAsDiscount=false;
		invoice = false;
		t_resumed = null;
		cig_code = null;
		cup_code = null;
		billing = new EftBilling();
		UPBbilling = new EftBilling();
		billing = null;
		UPBbilling = null;
		if (g_ws.UPBr != null) {
			g_ws.UPBr.resetUsedVoucher();
			g_ws.UPBr.setUpbRequestInProgress(false);
			
		}
		EftResp.resetGUIMessages();
		needUPBConfirm = false;
		refundInvoiceNum  = "-1";
		offlineRefundXct = false;
		automaticPrintInvoice = false;
		srtResponse = null;
		defaultItemRefCode = null;
		tempBookedPoints = 0;
		xactVoided = false;
		acceptedDigitalCoupon = 0;
		comboSum = 0;
		cig_code = null;
		exporter = false;
		exemptCust = false;
		ddtWithoutAmounts = false;
		docType = 0;
		preBill = false;
		isBookingTrans = false; 
		if (g_ws != null && g_ws.isKiosk()) {
			JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(new ParmVal("numItemField", g_ws.lh.getMsg(1012,0)));
			g_ws.jsonFactory.sendJson("GUI", "SET_MSG", parm, null, null, 0, g_ws);
			String token;
			if (g_ws.kioskid != null) {
				SamMain.kioskMap.remove(g_ws.kioskid);
				SamMain.logger.info("**** Kioskmap **** removed old token #"+g_ws.kioskid);
			}
			// Draws 6-character tokens until one is not already a key in kioskMap, so every kiosk
			// token stays unique; the old token was removed first.
			do {
				token = g_ws.getToken.exec(6);
				
			} while (SamMain.kioskMap.containsKey(token));
			g_ws.setKioskId(token);
			SamPair s = new SamPair(g_ws,null);
			SamMain.kioskMap.put(token, s);
			SamMain.logger.info("**** Kioskmap **** added token #"+token);
			// Drops map entries whose kiosk is no longer alive, so their tokens no longer count as
			// taken.
			for (Map.Entry<String, SamPair> m : SamMain.kioskMap.entrySet()) {
				String t = m.getKey();
				if (!m.getValue().getKiosk().isAlive()) {
					SamMain.kioskMap.remove(t);
					SamMain.logger.info("**** Kioskmap **** removed dead token #"+t);
				}
			}
			parm = g_ws.jsonFactory.BuildParms(new ParmVal("Val", token));
			g_ws.jsonFactory.sendJson("GUI", "ITEMCNT", parm, null, null, 0, g_ws);
		}
		Scanner.enable(g_ws, true);

		xact_type = 0;
		printDirectVoucher = 0;
		g_ws.returnItem.custDetails = "";
		g_ws.payback.resetPayBackCode();
		g_ws.sessionLogManager.clear();
		g_ws.nsf.resetNsCodes();
		campaignIdToLog = 0;
		initiativeIdToLog = 0;
		this.returnedPoints = 0;
		elvisReturnPoints.clear();
		// Must run after the new transaction number is set, since cleanManualTotPromo keeps only
		// the rows written by the current transaction.
		cleanTmpItemrowsTable();
		if (g_ws.sellItem != null) {
			g_ws.sellItem.transExploded = null;
		}
		cleanManualTotPromo();
		this.campaignDescrForBollini=null;
		if (g_ws.accountability != null) {
			int xtype = g_ws.accountability.getXactType();
			// Accountability transaction type 13 does not carry over into the next transaction and
			// is reset to -1.
			if (xtype == 13) {
				g_ws.accountability.setXactType(-1);
			}
		}
        g_ws.jsonFactory.sendJson("GUI", "XACTINFO", g_ws.jsonFactory.BuildParms(new ParmVal("Val", (PrinterEvent.prnErr) ? "[3] Checking printer..." : "Stato stampante ok"), 
        		new ParmVal("Type", "_prtStatus")), null, null, 0, g_ws);
		g_ws.obteVanAuthArray.clear();
		g_ws.returnXact.setVoidPrevXact(false);
		g_ws.nsf.set_ddt_Cf_iva(null);
		if ("GUNNEBO".equalsIgnoreCase(Parms.changerType)) {
			Gunnebo.showGunneboMessage(g_ws);
		}
	}//resetAll

	/**
	 * Deletes tmp_itemrows rows older than 7 days, or older than 1 day when transaction numbers
	 * reset daily; the SQL ends with e.g. "> 7".
	 */
	private void cleanTmpItemrowsTable() {
		String sql = "DELETE FROM public.tmp_itemrows WHERE DATE_PART('day', NOW() - xdate) > ";
		String result = "";
		String szNumOfDays="7";
		
		if (g_ws.deviceOptions !=null && g_ws.deviceOptions.bl_reset_xact_num_daily==true) {
			szNumOfDays="1";
		}
		sql=sql + szNumOfDays;
		result = SendYB.execute(1001, sql, g_ws, g_ws.dbManager, SamMain.pgPool);
		if(BaseElvis.isQueryResultOk(result)==false) {
			MainElvis.logger.severe("Error cleaning table public.tmp_itemrows " + result);
		}else {
			MainElvis.logger.info("Table public.tmp_itemrows cleaned. " + result);
		}
		return;
		
	}

	/**
	 * Removes manual total promotions tied to this terminal id, except those whose sz_updated_by
	 * equals the current transaction number; does nothing when there is no device id.
	 */
	private void cleanManualTotPromo() {
		if (g_ws.device_id==null) return;
		String deleteOld = "DELETE FROM promodef.action WHERE sz_trigger_code_type = 'TERM_ID' AND sz_trigger_code = '" 
		+ g_ws.device_id.deviceid + "'" +
		" AND sz_updated_by <> '" +
		g_ws.T_Manager.getTransactionNumber() + "'";
		String q_result = SendYB.execute(1001, deleteOld, g_ws);
		SamMain.logger.info("Delete any possible old manual promo result: " + q_result);
	}

	/**
	 * The id is 1-based: pluArray[id - 1] is the line being voided, and pluArray[id] is the line
	 * after it.
	 */
	public void voidItem(int id) {
		SamMain.logger.info("VOID ITEM id " + (id - 1));
		int qty = pluArray[id - 1].qty;
		int itm_price = pluArray[id - 1].price;
		// Discount and points attached to the line are collected before the totals are changed, so
		// they can be taken back from the refund or item discount sums.
		int allDiscVoided = g_ws.pim.hp.voidAllDiscountsMap(id, false);
		int allPointsVoided = g_ws.pim.hp.voidAllDiscountsMap(id, true);
		int actualRefundDisc = getDiscRefundItem();
		int actualItemDisc = getDiscItemSum();
		int actualPoints = getItemPoints();
		Plu temporaryQtySCOPlu = null;

		if (pluArray[id - 1].voided) {
			SamMain.logger.warning("WARNING!!!! Entry already voided!!!! Check Code!");
			return;
		}
		if (pluArray[id-1].refund) {
			actualRefundDisc-=allDiscVoided;
			setDiscRefundItem(actualRefundDisc);
		} else {
			actualItemDisc-=allDiscVoided;
			setDiscItemSum(actualItemDisc);	
		}
		actualPoints-=allPointsVoided;
		setItemPoints(actualPoints);	
	
		// On device type 20, unless Scale.voidItemLine is set, a line with qty above 1 loses only
		// one unit. A qty-1 clone marked voided stands for that unit and the original keeps the
		// rest, e.g. qty 3 becomes 2.
		if (g_ws.getDeviceType() == 20 && !Scale.voidItemLine) {
			if (pluArray[id - 1].qty > 1) {
				try {
					temporaryQtySCOPlu = (Plu) pluArray[id - 1].clone();
					temporaryQtySCOPlu.qty = 1; // one item voided
					temporaryQtySCOPlu.voided = true;
					pluArray[id - 1].qty--;
					itm_price = pluArray[id - 1].price;
					qty = pluArray[id - 1].qty;
				} catch (CloneNotSupportedException e) {
				}
			} else {
				pluArray[id - 1].voided = true;
			}
		} else {
			/** void the whole line item */
			SamMain.logger.fine("Voiding pluArray entry " + (id - 1));
			pluArray[id - 1].voided = true;
			pluArray[id - 1].blChecked = false;
		} 
		// A null clone means the whole line was voided, so price times qty comes off; otherwise
		// only one unit's price comes off.
		if (temporaryQtySCOPlu == null) {
			runningTotal -= itm_price * qty;
			balanceDue -= itm_price * qty;
			discountableTotal -= itm_price * qty;
			if (pluArray[id - 1].ticket_payable || (g_ws.deviceOptions.ticketPayableOnly != true)) {
				// Only lines that can be paid with tickets lower the ticket limit, or every line
				// when ticketPayableOnly is off. The amount is the gross line value minus its
				// voided discounts.
				maxTicketAmount -= (((itm_price * qty) - allDiscVoided));
				if(g_ws.deviceOptions.maxPercPayableWithTicket>0) {
					// Rounding of the percentage limit follows n0_perc_disc_mode: 1 rounds up, 0
					// rounds to nearest, -1 rounds down. For example, 1000 at 30 gives 300.
					if(g_ws.deviceOptions.n0_perc_disc_mode==1) { 
						maxPercTicketAmount = (int) Math.ceil(((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket)/100));
					} else if(g_ws.deviceOptions.n0_perc_disc_mode==0) { 
						maxPercTicketAmount = (int) Math.round(((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket)/100));
					} else if(g_ws.deviceOptions.n0_perc_disc_mode==-1) {
						maxPercTicketAmount = (int) Math.floor(((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket)/100));
					}
					SamMain.logger.info("AFTER VOID ITEM maxPercTicketAmount: " + maxPercTicketAmount + " maxTicketAmount:" + maxTicketAmount);
				}
			}
			if (pluArray[id - 1].bl_celiac) {
				celiacAmount = celiacAmount - (itm_price * qty);
				// The line discount is added back, so the celiac amount drops by the net value,
				// e.g. 500 gross with 50 discount lowers it by 450.
				celiacAmount = celiacAmount  + pluArray[id - 1].discount;
			}
			itemVoided = itemVoided + pluArray[id - 1].qty;
		} else {
			runningTotal = runningTotal - temporaryQtySCOPlu.price;
			balanceDue = balanceDue - temporaryQtySCOPlu.price;
			discountableTotal = discountableTotal - temporaryQtySCOPlu.price;
			itemVoided = itemVoided + 1; // because only one is voided
		}
		SamMain.logger.info("All Disc voided: " + allDiscVoided + " New Total:" + runningTotal
				+ " discountableTotal: " + discountableTotal + " itemVoided " + itemVoided);
		// Item types 1, 2 and 3 leave here after the totals have been adjusted; the VAT table, the
		// following line and the GUI totals are not touched for them.
		if (pluArray[id - 1].itemType == 3 || pluArray[id - 1].itemType == 1 ||
				pluArray[id - 1].itemType == 2) {
			g_ws.pim.hp.sendModifierToPim(id, 5, pluArray[ id-1 ]);
			if (pluArray[id - 1].itemType == 3) {
				// Vouchers sold on a type 3 line are released so they can be used again.
				releaseVouchers(pluArray[id - 1].code);
				BaseElvis.logAlert.exec(getTransactionNumber(), 60, "VOID", "VOUCHER: " + pluArray[id - 1].code
						+ " type: " + pluArray[id - 1].itemType, g_ws.operator_id, "SAM", g_ws);
			}
			BaseElvis.logAlert.exec(getTransactionNumber(), 60, "VOID", "VOUCHER: " + pluArray[id - 1].code
					+ " tipo: " + pluArray[id - 1].itemType, g_ws.operator_id, "SAM", g_ws);
			return;
		}

		if (temporaryQtySCOPlu == null) {
			g_ws.pim.hp.sendModifierToPim(id, 4, pluArray[ id-1 ]);
			updateVatTable(pluArray[id - 1], true);
		} else { // I need to send a particular voided item, not voiding the
					// original
			g_ws.pim.hp.sendModifierToPim(id, 1, pluArray[ id-1 ]);
			updateVatTable(temporaryQtySCOPlu, true);
		}
		// A modifier line (type 1 or 2) right after the voided item is voided with it, and its
		// 1-based id, id + 1, is sent to the GUI.
		if (pluArray[id] != null && (pluArray[id].itemType == 1 || pluArray[id].itemType == 2)
				&& (pluArray[id].voided != true)) {
			pluArray[id].voided = true;
			JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(new ParmVal("Id", "" + (id + 1)));
			g_ws.jsonFactory.sendJson("GUI", "VOID_PLU", parm, null, null, 0, g_ws);
			g_ws.pim.hp.sendModifierToPim(id + 1, 5, pluArray[ id]);
			itemVoided = itemVoided + 1;
		}
		if(temporaryQtySCOPlu!=null) {
			// After a partial void the remaining quantity is shown again on the GUI line.
			g_ws.sellItem.sendItemToGui(pluArray[id - 1], pluArray[id - 1].qty, false, false, false, g_ws, id);
		}
		g_ws.pim.hp.updateGuiTotals(true, g_ws);
		// Tells later processing that contingents must be computed again for the whole
		// transaction.
		processAllContingents=true;
    	BaseElvis.logAlert.exec(getTransactionNumber(), 60, "VOID",
    			"ITEM: " + pluArray[id - 1].code,  g_ws.operator_id, "SAM", g_ws);
	}//voidItem


	public boolean updateItemPrice(int id, JsonNode jn, Sam_2 ws) {
		String szNewPrice = null;
		try {
			// Without a readable usrInp value the price stays unchanged and false is returned.
			szNewPrice = jn.getStringValue(new Object[] { "usrInp" });
		} catch (Exception e) {
			SamMain.logger.info("Invalid user input price NOT updated");
			return false;
		}
		int n0Reason = 0;

		try {
			String szReason = jn.getStringValue(new Object[] { "reason" });
			n0Reason = Integer.parseInt(szReason);
		} catch (IllegalArgumentException e) {
			SamMain.logger.info("Reason code not present set default 0");
		}

		return updateItemPrice(id, n0Reason, szNewPrice, ws);
	}// updateItemPrice
	
}
