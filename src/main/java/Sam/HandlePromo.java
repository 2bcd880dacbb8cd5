package Sam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonParser;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import cyvirel.RTFiscalDocumentDiscount;

import json.JsonUtil;

import jwebsocket.ParmVal;

import Obtevan.LoyaltyPromoVars;
import Obtevan.Rdb_log_line_lower;

import peldeTra.UtilityQtyValue;
import peldeTra.VatTable;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.DbAccessByNick;
import zenvifen.FormatCurrency;
import zenvifen.SendYB;

/**
 * The session's side of the promotion engine (PIM; the session's PimClient, ws.pim, holds it).
 * It tells the engine what happens in the transaction (begin, items, changes of lines, vouchers,
 * customer, tenders, total, end) and keeps the rewards the engine grants, as PluDiscount records:
 * <ul>
 * <li>pluDisc: by line (1-based entry as text; "0" = the transaction total), engine rewards and the
 * discounts given by hand (negative promo id: -1 line discount by hand, -3 cash rounding);</li>
 * <li>pluDiscByPid: the engine rewards by promo id;</li>
 * <li>pointsByAction: the engine rewards that carry points, by "campaign,initiative".</li>
 * </ul>
 * The engine is another program: frames for it go out like JHIM's (Destination PIM, Object Pim,
 * Method = the event) and its answers come back as frames with Object HandlePromo, run by the
 * session's dispatch on the static handlers below. What it holds, it applies to the transaction's
 * totals (applyToTotals). When there is no engine, the waits of the callers run out and the sale goes
 * on without the engine's rewards.
 * Amounts are cents, discounts negative (n2_disc_amt); a reward with a voucher id (n0_voucher_id,
 * promodef.voucher_definition) is a voucher of that value to issue, not a discount.
 * What a promotion is (reward type, trigger, texts, initiative) is read from promodef.action.
 */
public class HandlePromo {

	public static final int MANUAL_LINE = -1;
	public static final int ROUNDING = -3;

	static final int RWID_ASK_DIGITAL_COUPON = 319;
	static final int RWID_REDEEM_DIGITAL_COUPON = 322;

	public Map<String, Set<PluDiscount>> pluDisc = new LinkedHashMap<String, Set<PluDiscount>>();
	public Map<String, Set<PluDiscount>> pluDiscByPid = new LinkedHashMap<String, Set<PluDiscount>>();
	public Map<String, Set<PluDiscount>> pointsByAction = new LinkedHashMap<String, Set<PluDiscount>>();

	private final Sam_2 ws;
	private final FormatCurrency fc = new FormatCurrency();

	private volatile boolean applyRwdReceived = false;
	private volatile boolean comboProcessComplete = false;
	private volatile boolean ecommerceSync = false;
	private volatile boolean ecommerceSyncComplete = false;
	private volatile boolean pimErrorOccurred = false;
	private Object pimErrorDescr = null;
	private int localLogSeq = 0;
	/** The discounts (cents) that applyToTotals has taken off the balance due of this transaction. */
	private int appliedDiscount = 0;
	/** The engine's rewards (cents) that applyToTotals has charged to the VAT table, by line. */
	private Map<Integer, Integer> vatCharged = new HashMap<Integer, Integer>();
	/** Discount sent last to the GUI, by line. */
	private final Map<Integer, Integer> shownDiscount = new HashMap<Integer, Integer>();
	private final Set<Integer> mktInfoProcessed = new HashSet<Integer>();
	/** promodef.action rows read so far, by id. */
	private final Map<String, Action> actions = new HashMap<String, Action>();

	/** The columns of promodef.action the session uses. */
	static class Action {
		int n0_id;
		int n0_campaign_id;
		int n0_initiative_id;
		String sz_description;
		String sz_receipt_message;
		String sz_host_id;
		int n0_reward_id;
		int n0_reward_value;
		String sz_trigger_code_type;
		String sz_apply_on;
		int n0_condition_max_value;
		String sz_customer_type;
		String initiative_descr;
	}

	/** Discount record of the transaction log (rdb_log_discount). */
	static class Rdb_log_discount extends Rdb_log_line_lower {
		String n0_reward_type;
		String n2_perc_off_amount;
		String n2_allowance;
		String n0_item_id_from;
		String n0_prom_id;
		String sz_description;
		String sz_apply_on;
	}

	public HandlePromo(Sam_2 ws) {
		this.ws = ws;
	}

	// ------------------------------------------------------------------ messages to the engine

	public void sendBeginXactToPim() {
		resetMap();
		send("BEGIN_XACT", "store", ws.Store_id, "pos", ws.Pos_id, "device", ws.device_id.deviceid, "xact", ws.T_Manager.getTransactionNumber(), "promoLevel",
				ws.deviceOptions.n0_pos_promo_level, "company", ws.Company_id, "logo", ws.Logo_id);
	}

	public void sendItemToPim(Plu plu, int entry, boolean soldDelayed) {
		send("ITEM", "entry", entry, "code", plu.code, "dept", plu.dept, "qty", plu.qty, "price", plu.price, "weight", plu.weight,
				"delayed", soldDelayed);
	}

	/** type: 1 line changed, 4 line voided, 5 voucher voided, 6 line returned (Iorb.Defines MODIFIER_*). */
	public void sendModifierToPim(int entry, int type, Plu plu) {
		send("MODIFIER", "entry", entry, "type", type, "code", plu.code, "qty", plu.qty, "price", plu.price, "discount", plu.discount,
				"voided", plu.voided);
	}

	public void sendVoucherToPim(String code, int value) {
		send("VOUCHER", "code", code, "value", value);
	}

	public void sendCustomerToPim(Customer cu) {
		send("CUSTOMER", "card", card(cu), "customerId", cu == null ? 0 : cu.n0_id);
	}

	public void sendVoidCustomerToPim(Customer cu) {
		send("VOID_CUSTOMER", "card", card(cu));
	}

	public void sendTenderToPim(int tenderId, String tenderGroup, int amount, boolean voidPayment) {
		send(voidPayment ? "VOID_TENDER" : "TENDER", "tender", tenderId, "group", tenderGroup, "amount", amount);
	}

	public void sendSyncTotalToPim(int balanceDue) {
		send("SYNC_TOTAL", "balanceDue", balanceDue, "ecommerce", ecommerceSync);
	}

	public void sendSyncComboItemToPim() {
		comboProcessComplete = false;
		send("SYNC_COMBO");
	}

	public void sendEndXactToPim() {
		send("END_XACT", "xact", ws.T_Manager.getTransactionNumber());
	}

	/** Void (or suspend) of the transaction: the engine drops it, and so do the rewards here. */
	public void sendVoidCurrXToPim(boolean suspend) {
		send("VOID_XACT", "suspend", suspend);
		resetMap();
	}

	/** A frame for the engine (Destination PIM, Object Pim, Method command), relayed like JHIM's. */
	private void send(String command, Object... parms) {
		ParmVal[] pv = new ParmVal[parms.length / 2];
		for (int i = 0; i < pv.length; i++) {
			pv[i] = new ParmVal((String) parms[2 * i], parms[2 * i + 1]);
		}
		ws.jsonFactory.sendJson("PIM", " ", ws.jsonFactory.BuildParms(pv), "Pim", command, 0, ws);
	}

	private static String card(Customer cu) {
		return cu != null && cu.loyalty != null && cu.loyalty.length > 0 ? cu.loyalty[0].sz_code : null;
	}

	// ------------------------------------------------------------------ answers of the engine

	/*
	 * The engine's answers: frames with Object "HandlePromo" that the session's dispatch runs on
	 * these static handlers (JsonRootNode, Sam_2), as JHIM's are.
	 */

	/** A reward: parms entry (line, 0 = total), promoId, amount (negative cents), points, voucherId, itemRow. */
	public static void Reward(JsonRootNode n, Sam_2 ws) {
		JsonNode p = n.getNode("parms");
		PluDiscount d = new PluDiscount();
		d.n0_promo_id = num(p, "promoId");
		d.n2_disc_amt = num(p, "amount");
		d.n0_points = num(p, "points");
		d.n0_voucher_id = num(p, "voucherId");
		d.n0_itemrow_id = num(p, "itemRow");
		d.szPromoDecr = ws.pim.hp.getDescr(d.n0_promo_id + "");
		ws.pim.hp.addReward(num(p, "entry"), d);
	}

	/** The engine withdrew the rewards of a line: parms entry. */
	public static void VoidRewards(JsonRootNode n, Sam_2 ws) {
		int entry = num(n.getNode("parms"), "entry");
		ws.pim.hp.voidAllDiscountsMap(entry, false);
		ws.pim.hp.voidAllDiscountsMap(entry, true);
	}

	/** The rewards of the last change are all in. */
	public static void ApplyRwdDone(JsonRootNode n, Sam_2 ws) {
		ws.pim.hp.applyRwdReceived = true;
		ws.pim.hp.updateGuiTotals(false, ws);
	}

	public static void ComboDone(JsonRootNode n, Sam_2 ws) {
		ws.pim.hp.comboProcessComplete = true;
	}

	public static void SyncTotalDone(JsonRootNode n, Sam_2 ws) {
		ws.pim.hp.ecommerceSyncComplete = true;
		ws.pim.hp.updateGuiTotals(false, ws);
	}

	/** The engine has applied a tender. */
	public static void TenderDone(JsonRootNode n, Sam_2 ws) {
		ws.pim.hp.updateGuiTotals(false, ws);
		ws.pim.bWaitPimMsg = false;
	}

	/** The engine refused the last request: parms descr. */
	public static void Error(JsonRootNode n, Sam_2 ws) {
		ws.pim.hp.pimErrorOccurred = true;
		JsonNode p = n.getNode("parms");
		ws.pim.hp.pimErrorDescr = p.isStringValue("descr") ? p.getStringValue("descr") : null;
		BaseElvis.logger.warning("PIM error: " + ws.pim.hp.pimErrorDescr);
	}

	private static int num(JsonNode p, String key) {
		if (!p.isNode(key) || p.isNullNode(key)) {
			return 0;
		}
		return Integer.parseInt(p.isStringValue(key) ? p.getStringValue(key) : p.getNumberValue(key));
	}

	private void addReward(int entry, PluDiscount d) {
		pluDisc.computeIfAbsent(entry + "", k -> new LinkedHashSet<PluDiscount>()).add(d);
		if (d.n0_promo_id > 0) {
			pluDiscByPid.computeIfAbsent(d.n0_promo_id + "", k -> new LinkedHashSet<PluDiscount>()).add(d);
			if (d.n0_points != 0) {
				Action a = action(d.n0_promo_id + "");
				String key = (a == null ? 0 : a.n0_campaign_id) + "," + (a == null ? 0 : a.n0_initiative_id);
				pointsByAction.computeIfAbsent(key, k -> new LinkedHashSet<PluDiscount>()).add(d);
			}
		}
	}

	// ------------------------------------------------------------------ state

	/** New transaction: no rewards, nothing shown, nothing pending. */
	public void resetMap() {
		pluDisc.clear();
		pluDiscByPid.clear();
		pointsByAction.clear();
		shownDiscount.clear();
		mktInfoProcessed.clear();
		appliedDiscount = 0;
		vatCharged.clear();
		pimErrorOccurred = false;
		pimErrorDescr = null;
	}

	public void setApplyRwdReceived(boolean b) {
		applyRwdReceived = b;
	}

	public boolean isApplyRwdReceived() {
		return applyRwdReceived;
	}

	public boolean isComboProcessComplete() {
		return comboProcessComplete;
	}

	public void setEcommerceSync(boolean b) {
		ecommerceSync = b;
		ecommerceSyncComplete = false;
	}

	/** Waits (pumping the engine's answers, at most 5 s) until the engine has the e-commerce total. */
	public void waitEcommerceSyncTotalComplete() {
		long end = System.currentTimeMillis() + 5000;
		while (!ecommerceSyncComplete && System.currentTimeMillis() < end && !ws.isStopped()) {
			ws.pim.processPimMsg();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
		ecommerceSync = false;
	}

	public void setPimErrorOccurred(boolean b) {
		pimErrorOccurred = b;
	}

	public void setPimErrorDescr(Object descr) {
		pimErrorDescr = descr;
	}

	public boolean isPimErrorOccurred() {
		return pimErrorOccurred;
	}

	public void setLocalLogSeq(int seq) {
		localLogSeq = seq;
	}

	public int getLocalLogSeq() {
		return localLogSeq;
	}

	// ------------------------------------------------------------------ discounts of lines and total

	/**
	 * The engine's discount on line entry (positive cents; the discounts by hand are on the line
	 * itself), only of promo promoId when it is not 0; with points, the points instead. The kinds
	 * callers ask for (1 automatic, 2 all, 8 for the hard totals) are all the engine's rewards here.
	 */
	public int getDiscountsForThisEntry(int entry, int kind, int promoId, boolean points) {
		int sum = 0;
		Set<PluDiscount> set = pluDisc.get(entry + "");
		if (set != null) {
			for (PluDiscount d : set) {
				if (isDiscount(d) && (promoId == 0 || d.n0_promo_id == promoId)) {
					sum += points ? d.n0_points : -d.n2_disc_amt;
				}
			}
		}
		return sum;
	}

	/**
	 * An engine reward that lowers the amount due: no voucher to issue, and no digital coupon of the
	 * fidelity service (319 asks it for coupons, 322 pays as a tender; PrintScontrinoChiaro skips both
	 * among the discounts).
	 */
	private boolean isDiscount(PluDiscount d) {
		int type = getRewardType(d.n0_promo_id + "");
		return d.n0_promo_id > 0 && d.n0_voucher_id == 0 && type != RWID_ASK_DIGITAL_COUPON && type != RWID_REDEEM_DIGITAL_COUPON;
	}

	/** Drops the engine's rewards (or, with points, those carrying points) of a voided line; returns their sum. */
	public int voidAllDiscountsMap(int entry, boolean points) {
		Set<PluDiscount> set = pluDisc.get(entry + "");
		int sum = 0;
		if (set == null) {
			return 0;
		}
		for (PluDiscount d : new ArrayList<PluDiscount>(set)) {
			if (d.n0_promo_id <= 0 || (points ? d.n0_points == 0 : d.n2_disc_amt == 0)) {
				continue;
			}
			sum += points ? d.n0_points : -d.n2_disc_amt;
			set.remove(d);
			removeFrom(pluDiscByPid, d);
			removeFrom(pointsByAction, d);
		}
		return sum;
	}

	private static void removeFrom(Map<String, Set<PluDiscount>> map, PluDiscount d) {
		for (Set<PluDiscount> s : map.values()) {
			s.remove(d);
		}
		map.values().removeIf(Set::isEmpty);
	}

	/** The discount given by hand on line entry (replaces the previous one; 0 removes it). */
	public void updManualDiscountMap(int entry, int amount, String reason, String reasonDescr, int percOff, String rwdType) {
		Set<PluDiscount> set = pluDisc.computeIfAbsent(entry + "", k -> new LinkedHashSet<PluDiscount>());
		set.removeIf(d -> d.n0_promo_id == MANUAL_LINE);
		if (amount != 0) {
			PluDiscount d = new PluDiscount();
			d.n0_promo_id = MANUAL_LINE;
			d.n2_disc_amt = -Math.abs(amount);
			d.n0_itemrow_id = percOff;
			d.szPromoDecr = reasonDescr != null ? reasonDescr : reason;
			d.n0_voucher_id = 0;
			set.add(d);
		}
	}

	/** The cash rounding of the total, charged on line entry. */
	public void addRoundDiscountOnTotal(String entry) {
		Set<PluDiscount> set = pluDisc.computeIfAbsent(entry, k -> new LinkedHashSet<PluDiscount>());
		set.removeIf(d -> d.n0_promo_id == ROUNDING);
		PluDiscount d = new PluDiscount();
		d.n0_promo_id = ROUNDING;
		d.n2_disc_amt = -ws.T_Manager.getRoundTotal();
		d.szPromoDecr = "ARROTONDAMENTO";
		set.add(d);
	}

	/** A digital coupon taken as a discount of the transaction: shown among the transaction's information. */
	public void updateCouponAsDiscXactInfo(String coupon, int value) {
		ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", coupon + " -" + fc.getFormatted(value)),
				new ParmVal("Type", "coupon_" + coupon)), null, null, 0, ws);
		sendVoucherToPim(coupon, value);
	}

	/**
	 * Applies the discounts held here to the transaction's totals: those of the lines (by hand, on the line,
	 * and the engine's rewards) as the item discount sum, the engine's rewards on the total as the total
	 * percent and amount (reward 310) discounts; the balance due moves by what changed since the last time.
	 * The engine's rewards are charged to the VAT of their line, those on the total to the line of the
	 * highest amount (as the cash rounding is, TransactionManager.insertRoundTotalDiscount).
	 */
	public void applyToTotals() {
		TransactionManager tm = ws.T_Manager;
		Map<Integer, Integer> charge = new HashMap<Integer, Integer>();
		if (tm.getItemLines() == 0) { // a new transaction: nothing is off its balance due or VAT yet
			appliedDiscount = 0;
			vatCharged = charge;
			return;
		}
		int items = 0, perc = 0, allw = 0, top = 0, topAmount = 0;
		for (int entry = 1; entry <= tm.getItemLines(); entry++) {
			Plu p = tm.pluArray[entry - 1];
			if (p != null && !p.voided && !p.refund) {
				int rewards = getDiscountsForThisEntry(entry, 2, 0, false);
				items += p.discount + rewards;
				charge.put(entry, rewards);
				int amount = p.price * p.qty - p.discount - rewards;
				if (top == 0 || amount > topAmount) {
					top = entry;
					topAmount = amount;
				}
			}
		}
		for (PluDiscount d : pluDisc.getOrDefault("0", new HashSet<PluDiscount>())) {
			if (isDiscount(d)) {
				if (getRewardType(d.n0_promo_id + "") == 310) {
					allw -= d.n2_disc_amt;
				} else {
					perc -= d.n2_disc_amt;
				}
			}
		}
		if (top != 0) {
			charge.merge(top, perc + allw, Integer::sum);
		}
		Set<Integer> entries = new HashSet<Integer>(charge.keySet());
		entries.addAll(vatCharged.keySet());
		for (int entry : entries) {
			int delta = charge.getOrDefault(entry, 0) - vatCharged.getOrDefault(entry, 0);
			if (delta != 0) {
				tm.updateVatTable("" + entry, -delta);
			}
		}
		vatCharged = charge;
		tm.setDiscItemSum(items);
		tm.setdiscTotPerc(perc);
		tm.setdiscTotAllw(allw);
		tm.setBalanceDue(tm.getBalanceDue() + appliedDiscount - (items + perc + allw));
		appliedDiscount = items + perc + allw;
	}

	/** Applies the discounts to the totals and sends the GUI the discount of each line that changed (all lines with all). */
	public void updateGuiTotals(boolean all, Sam_2 s) {
		applyToTotals();
		for (int entry = 1; entry <= s.T_Manager.getItemLines(); entry++) {
			Plu p = s.T_Manager.pluArray[entry - 1];
			if (p == null) {
				continue;
			}
			int disc = getDiscountsForThisEntry(entry, 2, 0, false) + p.discount;
			Integer shown = shownDiscount.get(entry);
			boolean changed = shown == null ? disc != 0 : shown != disc;
			if (all || changed) {
				s.jsonFactory.sendJson("GUI", "DISCOUNT",
						s.jsonFactory.BuildParms(new ParmVal("Id", entry), new ParmVal("Discount", s.formatCurrency.getFormatted(disc))), null,
						null, 0, s);
				shownDiscount.put(entry, disc);
			}
		}
	}

	/** The discount line of entry for the RT server: engine and hand discounts plus the employee share; null without. */
	public RTFiscalDocumentDiscount getSRTDiscount(int entry, int employeeDiscount, Sam_2 s) {
		int amount = employeeDiscount;
		Set<PluDiscount> set = pluDisc.get(entry + "");
		if (set != null) {
			for (PluDiscount d : set) {
				if (d.n0_voucher_id == 0 && (d.n0_promo_id <= 0 || isDiscount(d))) {
					amount -= d.n2_disc_amt;
				}
			}
		}
		if (amount == 0) {
			return null;
		}
		RTFiscalDocumentDiscount d = new RTFiscalDocumentDiscount();
		d.setDescription("SCONTO");
		d.setAmount(amount);
		d.setQuantity(1);
		return d;
	}

	/**
	 * Prints the discounts of line entry (itemLevel) or of the total: on a fiscal receipt as negative
	 * lines (adjustments) at the line's VAT, or as discounts on the subtotal, otherwise as text lines;
	 * also on the HTML receipt when there is one.
	 */
	public void printDiscount(boolean itemLevel, boolean fiscal, int entry, Receipt receipt, HtmlReceipt hRcpt, boolean ecommerce,
			EcommerceReceipt eRcpt, Sam_2 s) {
		Set<PluDiscount> set = itemLevel ? pluDisc.get(entry + "") : pluDisc.get("0");
		if (set == null) {
			return;
		}
		int vat = 0;
		if (itemLevel && entry >= 1 && entry <= s.T_Manager.getItemLines()) {
			VatTable v = s.T_Manager.vatTable.get(s.T_Manager.pluArray[entry - 1].vatcode);
			if (v != null) {
				vat = s.isFiscalPrinter() && v.rtDeptId != 0 ? v.rtDeptId : v.vatPercentage;
			}
		}
		for (PluDiscount d : set) {
			if (d.n2_disc_amt == 0 || d.n0_promo_id == ROUNDING || d.n0_voucher_id != 0 || (d.n0_promo_id > 0 && !isDiscount(d))) {
				continue;
			}
			String descr = d.szPromoDecr != null ? d.szPromoDecr : "SCONTO";
			if (fiscal && !itemLevel) {
				receipt.DiscTotal(descr, d.n2_disc_amt, s);
			} else if (fiscal) {
				receipt.NegItem(descr, -d.n2_disc_amt, 2, vat, s);
			} else {
				receipt.printNF(String.format("%-30.30s %9s", descr, fc.getFormatted(d.n2_disc_amt)), s);
			}
			if (hRcpt != null) {
				PrinterParms p = new PrinterParms();
				p.Method = "DiscTotal";
				p.Descr = descr;
				p.Price = d.n2_disc_amt;
				hRcpt.send(p, s);
			}
		}
	}

	// ------------------------------------------------------------------ logging

	public int logDiscounts(int entry, int sequence, int qty, Sam_2 s) {
		return log(entry, 0, sequence, s);
	}

	public int logRefundDiscounts(int entry, int itemIdForReturn, int sequence, int qty, Sam_2 s) {
		return log(entry, itemIdForReturn, sequence, s);
	}

	/** One rdb_log_discount record per discount of the line; returns the next sequence. */
	private int log(int entry, int itemFrom, int sequence, Sam_2 s) {
		Set<PluDiscount> set = pluDisc.get(entry + "");
		int seq = sequence;
		if (set == null || "test".equalsIgnoreCase(s.operatorLogIn.training)) {
			return seq;
		}
		for (PluDiscount d : set) {
			if (d.n2_disc_amt == 0 || d.n0_voucher_id != 0) {
				continue;
			}
			Action a = d.n0_promo_id > 0 ? action(d.n0_promo_id + "") : null;
			Rdb_log_discount r = new Rdb_log_discount();
			r.dt_time_stamp = "'" + s.T_Manager.getStartOfTransaction() + ".0'";
			r.n0_operator_no = "" + s.operator_id;
			r.n0_terminal_no = "" + s.device_id.deviceid;
			r.n0_xact_no = "" + s.T_Manager.getTransactionNumber();
			r.n0_sequence_no = "" + seq++;
			r.n0_unique_str_no = "" + s.Store_id;
			r.n0_reward_type = "" + (a != null ? a.n0_reward_id : d.n0_promo_id == MANUAL_LINE ? 310 : 0);
			r.n2_perc_off_amount = d.n0_promo_id == MANUAL_LINE ? "" + d.n0_itemrow_id : "0";
			r.n2_allowance = "" + d.n2_disc_amt;
			r.n0_item_id_from = "" + (itemFrom != 0 ? itemFrom : entry);
			r.n0_prom_id = "" + d.n0_promo_id;
			r.sz_description = d.szPromoDecr;
			r.sz_apply_on = a != null ? a.sz_apply_on : "ITEM";
			SendYB.execute(20000, JsonUtil.obj2json(r), s, s.dbManager, SamMain.pgPool);
		}
		return seq;
	}

	// ------------------------------------------------------------------ rewards of the transaction

	public int getEarnedBolliniInTransaction() {
		int sum = 0;
		for (String key : pointsByAction.keySet()) {
			String[] ci = key.split(",");
			if (!isPointCollection(ci[1])) {
				sum += getPointsForCampaign(key);
			}
		}
		return sum;
	}

	public int getPointsForCampaign(String key) {
		int sum = 0;
		Set<PluDiscount> set = pointsByAction.get(key);
		if (set != null) {
			for (PluDiscount d : set) {
				sum += d.n0_points;
			}
		}
		return sum;
	}

	public int getAllFidelityDiscounts() {
		int sum = 0;
		for (String pid : pluDiscByPid.keySet()) {
			if (getFidelityPromo(pid) == 1) {
				sum += getRewardValueForPid(Integer.parseInt(pid), false);
			}
		}
		return sum;
	}

	public boolean thereIsVoucherPromo() {
		for (Set<PluDiscount> set : pluDiscByPid.values()) {
			for (PluDiscount d : set) {
				if (d.n0_voucher_id != 0) {
					return true;
				}
			}
		}
		return false;
	}

	public int getItemsRewardedForPid(int pid) {
		Set<PluDiscount> set = pluDiscByPid.get(pid + "");
		return set == null ? 0 : set.size();
	}

	/** The discount (positive cents) or, with points, the points promo pid granted. */
	public int getRewardValueForPid(int pid, boolean points) {
		int sum = 0;
		Set<PluDiscount> set = pluDiscByPid.get(pid + "");
		if (set != null) {
			for (PluDiscount d : set) {
				sum += points ? d.n0_points : -d.n2_disc_amt;
			}
		}
		return sum;
	}

	/** The redemptions of the digital coupon promoCode (promo of host id promoCode, reward 322); null without. */
	public UtilityQtyValue getNumAndRewardOfDigitalCouponRedeemable(String promoCode) {
		UtilityQtyValue q = null;
		for (String pid : pluDiscByPid.keySet()) {
			Action a = action(pid);
			if (a != null && a.n0_reward_id == RWID_REDEEM_DIGITAL_COUPON && promoCode.equals(a.sz_host_id)) {
				if (q == null) {
					q = new UtilityQtyValue();
				}
				q.quantity += getItemsRewardedForPid(a.n0_id);
				q.value += getRewardValueForPid(a.n0_id, false);
			}
		}
		return q;
	}

	/** The digital coupons to ask the loyalty host for: host id of each promo of reward 319, and how many. */
	public HashMap<String, Integer> getDigitalCouponToAsk() {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (String pid : pluDiscByPid.keySet()) {
			Action a = action(pid);
			if (a != null && a.n0_reward_id == RWID_ASK_DIGITAL_COUPON && a.sz_host_id != null) {
				map.merge(a.sz_host_id, getItemsRewardedForPid(a.n0_id), Integer::sum);
			}
		}
		return map;
	}

	/** The rewarded promos that count against a limit (a row of promodef.action_limits). */
	public ArrayList<String> getLimitedPromoIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (String pid : pluDiscByPid.keySet()) {
			String r = DbAccessByNick.queryJson("SELECT n0_action_id FROM promodef.action_limits WHERE n0_action_id = ? AND dt_deleted_when IS NULL",
					Integer.parseInt(pid));
			if (BaseElvis.isQueryResultOk(r)) {
				ids.add(pid);
			}
		}
		return ids;
	}

	public int getPidFromPromovar(String promovarDescr) {
		String r = DbAccessByNick.queryJson(
				"SELECT n0_action_id FROM promodef.action_limits WHERE sz_promovar_descr = ? AND dt_deleted_when IS NULL LIMIT 1", promovarDescr);
		if (!BaseElvis.isQueryResultOk(r)) {
			return -1;
		}
		return JsonParser.parseString(r).getAsJsonArray().get(0).getAsJsonObject().get("n0_action_id").getAsInt();
	}

	/**
	 * Adds to the customer's promotion variables those of the limited promos rewarded in this
	 * transaction that the card does not have yet (value 0), so that their counters get logged.
	 */
	public Customer checkForMissingPromovar(Customer cu) {
		ArrayList<LoyaltyPromoVars> vars = new ArrayList<LoyaltyPromoVars>();
		if (cu.promovars != null) {
			for (LoyaltyPromoVars v : cu.promovars) {
				vars.add(v);
			}
		}
		int before = vars.size();
		for (String pid : pluDiscByPid.keySet()) {
			String r = DbAccessByNick.queryJson(
					"SELECT sz_promovar_descr FROM promodef.action_limits WHERE n0_action_id = ? AND dt_deleted_when IS NULL", Integer.parseInt(pid));
			if (!BaseElvis.isQueryResultOk(r)) {
				continue;
			}
			for (com.google.gson.JsonElement e : JsonParser.parseString(r).getAsJsonArray()) {
				String descr = e.getAsJsonObject().get("sz_promovar_descr").getAsString();
				boolean present = false;
				for (LoyaltyPromoVars v : vars) {
					present |= descr.equals(v.sz_variable);
				}
				if (!present) {
					Action a = action(pid);
					LoyaltyPromoVars v = new LoyaltyPromoVars();
					v.n0_action_id = Integer.parseInt(pid);
					v.n0_campaign_id = a == null ? 0 : a.n0_campaign_id;
					v.n0_initiative_id = a == null ? 0 : a.n0_initiative_id;
					v.sz_variable = descr;
					vars.add(v);
				}
			}
		}
		if (vars.size() != before) {
			cu.promovars = vars.toArray(new LoyaltyPromoVars[0]);
		}
		return cu;
	}

	/** The marketing information (promodef.mkt_info_hdr of type target) of the rewarded promos not yet handled: promo id to info id. */
	public HashMap<Integer, Integer> getArrayMarketingInfoPromo(String target) {
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		for (String pid : pluDiscByPid.keySet()) {
			int id = Integer.parseInt(pid);
			if (mktInfoProcessed.contains(id)) {
				continue;
			}
			String r = DbAccessByNick.queryJson("SELECT n0_id FROM promodef.mkt_info_hdr WHERE n0_action_id = ? AND sz_mkt_info_type = ? "
					+ "AND dt_deleted_when IS NULL ORDER BY n0_id LIMIT 1", id, target);
			if (BaseElvis.isQueryResultOk(r)) {
				map.put(id, JsonParser.parseString(r).getAsJsonArray().get(0).getAsJsonObject().get("n0_id").getAsInt());
			}
		}
		return map;
	}

	public void setMktInfoAsProcessed(int pid) {
		mktInfoProcessed.add(pid);
	}

	// ------------------------------------------------------------------ promotion definitions

	private Action action(String pid) {
		if (pid == null) {
			return null;
		}
		if (actions.containsKey(pid)) {
			return actions.get(pid);
		}
		Action a = null;
		try {
			String r = DbAccessByNick.queryJson("SELECT a.n0_id, a.n0_campaign_id, a.n0_initiative_id, a.sz_description, a.sz_receipt_message, "
					+ "a.sz_host_id, a.n0_reward_id, a.n0_reward_value, a.sz_trigger_code_type, a.sz_apply_on, a.n0_condition_max_value, "
					+ "a.sz_customer_type, i.sz_description AS initiative_descr FROM promodef.action a "
					+ "LEFT JOIN promodef.initiative i ON i.n0_id = a.n0_initiative_id WHERE a.n0_id = ?", Integer.parseInt(pid.trim()));
			if (BaseElvis.isQueryResultOk(r)) {
				a = BaseElvis.gson.fromJson(r, Action[].class)[0];
			}
		} catch (NumberFormatException e) {
			a = null;
		}
		actions.put(pid, a);
		return a;
	}

	public int getRewardType(String pid) {
		Action a = action(pid);
		return a == null ? 0 : a.n0_reward_id;
	}

	public String getTriggerCodeType(String pid) {
		Action a = action(pid);
		return a == null ? null : a.sz_trigger_code_type;
	}

	public String getApplyOn(String pid) {
		Action a = action(pid);
		return a == null ? null : a.sz_apply_on;
	}

	/** 1 when the promo is for loyalty customers only (a customer type other than ALL), else 0. */
	public int getFidelityPromo(String pid) {
		Action a = action(pid);
		return a != null && a.sz_customer_type != null && !"ALL".equalsIgnoreCase(a.sz_customer_type) ? 1 : 0;
	}

	/** The text of the promo on the receipt (its receipt message, else its description). */
	public String getDescr(String pid) {
		Action a = action(pid);
		if (a == null) {
			return null;
		}
		return a.sz_receipt_message != null && !a.sz_receipt_message.isEmpty() ? a.sz_receipt_message : a.sz_description;
	}

	public int getInitiativeId(String pid) {
		Action a = action(pid);
		return a == null ? 0 : a.n0_initiative_id;
	}

	public String getInitiativeDescription(String pid) {
		Action a = action(pid);
		return a == null ? null : a.initiative_descr;
	}

	public String getInitiativeDescriptionFromPid(String pid) {
		return getInitiativeDescription(pid);
	}

	/** The upper bound of the promo's condition (the limit of a limited promo). */
	public int getTriggerValueTo(String pid) {
		Action a = action(pid);
		return a == null ? 0 : a.n0_condition_max_value;
	}

	/** True when the initiative collects points (it belongs to a collection), false for stamps. */
	public boolean isPointCollection(String initiativeId) {
		try {
			return BaseElvis.isQueryResultOk(DbAccessByNick.queryJson(
					"SELECT 1 AS x FROM promodef.assign_initiative_to_collection WHERE n0_initiative_id = ?", Integer.parseInt(initiativeId.trim())));
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
