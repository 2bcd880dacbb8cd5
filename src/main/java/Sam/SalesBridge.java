/*
 * Turns an order id or a barcode into till lines by running a prepared query and replaying each
 * returned row on the current sale. process fills the query template with company, logo, store and
 * the escaped code, sends it through SendYB and parses the JSON rows. The first row sets the
 * receipt comment and a description header line. Every row is then dispatched by bridge type to
 * the item, discount, payment or comment handler. All handlers act on the shared session held in
 * ws, mostly through T_Manager and sellItem.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.SendYB;

import java.rmi.RemoteException;
import java.util.regex.Matcher;

import org.apache.commons.lang3.builder.ToStringBuilder;

import peldeTra.SalesBridgeData;
import peldeTra.TenderRecord;

public class SalesBridge {
	/**
	 * Set to true by processComment.
	 */
	boolean hascomment = false;
	/**
	 * Session whose ids, transaction manager and sell-item service every handler uses; supplied by
	 * the constructor.
	 */
	public Sam_2 ws;
	public int comboItemAcc;
	public SalesBridge(Sam_2 sam) {
		this.comboItemAcc = 0;
		this.ws = sam;
	}
	/**
	 * isOrder picks the order query, else the barcode query. Nothing is sent to the till when the
	 * query result is not ok.
	 */
	public void process(final String code, final boolean isOrder) {
		final SalesBridgeData sbd = new SalesBridgeData();
		String szQuery = (isOrder ? SalesBridgeData.queryByOrder : SalesBridgeData.queryByBarcode);
		szQuery = szQuery.replaceAll(":<company>", new StringBuilder().append(this.ws.Company_id).toString());
		szQuery = szQuery.replaceAll(":<logo>", new StringBuilder().append(this.ws.Logo_id).toString());
		szQuery = szQuery.replaceAll(":<store>", new StringBuilder().append(this.ws.Store_id).toString());
		// Quotes are doubled for SQL first, then quoteReplacement keeps '$' and '\' in the code
		// literal. For example, A'1$ becomes A''1\$ and is inserted as A''1$.
		final String codeLiteral = Matcher.quoteReplacement(escapeSqlLiteral(code));
		// The order placeholder is replaced only at its first occurrence, while the barcode
		// placeholder is replaced everywhere.
		szQuery = (isOrder ? szQuery.replaceFirst(":<order>", codeLiteral) : szQuery.replaceAll(":<sz_code>", codeLiteral));
		Sam_2.logger.info(new StringBuilder("Executing query->").append(szQuery).toString());
		final String q_result = SendYB.execute(1008, szQuery, this.ws);
		Sam_2.logger.info(new StringBuilder("Executed query with result->").append(q_result).toString());
		if (BaseElvis.isQueryResultOk(q_result)) {
			final SalesBridgeData[] sbd2 = (SalesBridgeData[])BaseElvis.gson.fromJson(q_result, SalesBridgeData[].class);
			// The header comes from the first row only, and that row is still dispatched again by
			// type in the loop below.
			if (sbd2.length > 0) {
				this.processComment(sbd2[0]);
				this.sendDescriptionSalesBridge(sbd2[0]);
			}
			for (int i = 0; i < sbd2.length; ++i) {
				// Types 2 and 3 are whole-sale promos, and types 4 and 5 are manual discounts on
				// the items. 309 and 310 are passed on as the reward type. Type 6 tenders and
				// closes the sale. Other values are only logged.
				switch (sbd2[i].n0_bridge_type_id) {
					case 1: {
						this.processItem(sbd2[i]);
						break;
					}
					case 2: {
						this.processDiscount(sbd2[i], "309");
						break;
					}
					case 3: {
						this.processDiscount(sbd2[i], "310");
						break;
					}
					case 4: {
						this.processDiscountOnItem(sbd2[i], "309");
						break;
					}
					case 5: {
						this.processDiscountOnItem(sbd2[i], "310");
						break;
					}
					case 6: {
						this.processPayment(sbd2[i]);
						break;
					}
					case 7: {
						this.processComment(sbd2[i]);
						break;
					}
					default: {
						Sam_2.logger.info(new StringBuilder("switch default ->").append(sbd2[i].n0_bridge_type_id).toString());
						break;
					}
				}
			}
		}
		else {
			MainElvis.logger.warning("No order found!");
		}
	}
	/**
	 * Description line built from a PLU. Device type 28 sends the public code, and any other
	 * device sends the internal code. The public code is always kept for logging and as the
	 * multipack barcode. Returns whatever sendItemToGui returns.
	 */
	public int sendDescriptionSalesBridge(final Plu p) {
		final boolean _useInternalCode = this.ws.getDeviceType() != 28;
		final Plu plu = new Plu();
		plu.code = (_useInternalCode ? p.internalcode : p.code);
		plu.codeToLog = p.code;
		plu.descr = p.descr;
		plu.price = p.price;
		plu.qty = 1;
		plu.discount = 0;
		plu.dept = p.dept;
		plu.vat = "0";
		plu.discountable = p.discountable;
		plu.origprice = "0";
		plu.vatcode = 0;
		plu.ticket_payable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = false;
		plu.notFound = 0;
		plu.sz_multipack_barcode = p.code;
		plu.itemType = 13;
		return this.ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, this.ws);
	}
	/**
	 * Description-only header line with price 0, labelled with the combo item id, or with the order
	 * id where the row has none (the queries of process select no combo item id).
	 */
	public int sendDescriptionSalesBridge(final SalesBridgeData salesBridgeData) {
		final Plu plu = new Plu();
		plu.code = salesBridgeData.sz_combo_item_id != null ? salesBridgeData.sz_combo_item_id : salesBridgeData.sz_order_id;
		plu.descr = salesBridgeData.sz_description;
		plu.price = 0;
		plu.qty = 1;
		plu.discount = 0;
		plu.dept = "0";
		plu.vat = "0";
		plu.discountable = false;
		plu.origprice = "0";
		plu.vatcode = 0;
		plu.ticket_payable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = false;
		plu.notFound = 1;
		plu.itemType = 13;
		return this.ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, this.ws);
	}
	public void processComment(final SalesBridgeData salesBridgeData) {
		this.ws.T_Manager.setCommentToPrint(salesBridgeData.sz_description);
		this.ws.T_Manager.SetHasComments(true);
		Sam_2.logger.info(new StringBuilder("comment ->").append(this.ws.T_Manager.getCommentToPrint()).append(",").append(this.ws.T_Manager.hasComments()).toString());
		this.hascomment = true;
	}
	/**
	 * Sells one row as a combo component at its own amount. The combo id is carried in
	 * sz_multipack_barcode and the position in comboItemInd. Item type 14 marks it as a bridge
	 * line.
	 */
	public int sellItemAsSaleBridge(final SalesBridgeData sbd, final String combo_item_id, final int comboItemInd) {
		final Plu plu = new Plu();
		plu.code = sbd.sz_code;
		plu.descr = sbd.sz_item_description;
		plu.price = sbd.n0_amount;
		plu.qty = 1;
		plu.discount = 0;
		plu.dept = new StringBuilder(String.valueOf(sbd.n0_department_id)).toString();
		plu.vat = new StringBuilder(String.valueOf(sbd.n0_vat_percentage)).toString();
		// Rows flagged to ignore the promo engine are sent as not discountable.
		plu.discountable = !sbd.bl_ignore_promo_engine;
		plu.origprice = new StringBuilder().append(sbd.n0_amount).toString();
		plu.vatcode = sbd.n0_vat_tax_rate_id;
		plu.ticket_payable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = false;
		plu.notFound = 1;
		plu.sz_multipack_barcode = combo_item_id;
		plu.comboItemInd = comboItemInd;
		plu.itemType = 14;
		return this.ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, this.ws);
	}
	/**
	 * Like sellItemAsSaleBridge, but the caller-given price replaces the row amount while
	 * origprice still records that amount. The description gets the formatted VAT rate appended,
	 * e.g. "Menu    10%". The parent PLU code links the line to its parent, and item type 19 marks
	 * it.
	 */
	public int sellItemAsMultiIvaDetail(final SalesBridgeData sbd, final Plu p, final int price, final int comboItemInd) {
		final Plu plu = new Plu();
		plu.code = sbd.sz_code;
		plu.descr = new StringBuilder(String.valueOf(sbd.sz_item_description)).append("    ").append(this.ws.formatCurrency.getFormatted(sbd.n0_vat_percentage)).append("%").toString();
		plu.price = price;
		plu.qty = 1;
		plu.discount = 0;
		plu.dept = new StringBuilder(String.valueOf(sbd.n0_department_id)).toString();
		plu.vat = new StringBuilder(String.valueOf(sbd.n0_vat_percentage)).toString();
		plu.discountable = !sbd.bl_ignore_promo_engine;
		plu.origprice = new StringBuilder().append(sbd.n0_amount).toString();
		plu.vatcode = sbd.n0_vat_tax_rate_id;
		plu.ticket_payable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = false;
		plu.notFound = 1;
		plu.sz_multipack_barcode = p.code;
		plu.comboItemInd = comboItemInd;
		plu.itemType = 19;
		return this.ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, this.ws);
	}
	/**
	 * Plain item line of type 0 at the row amount. The sendItemToGui result is ignored.
	 */
	public void processItem(final SalesBridgeData sbd) {
		final Plu plu = new Plu();
		plu.code = sbd.sz_code;
		plu.descr = sbd.sz_item_description;
		plu.price = sbd.n0_amount;
		plu.qty = 1;
		plu.discount = 0;
		plu.dept = new StringBuilder(String.valueOf(sbd.n0_department_id)).toString();
		plu.vat = new StringBuilder(String.valueOf(sbd.n0_vat_percentage)).toString();
		plu.discountable = !sbd.bl_ignore_promo_engine;
		plu.origprice = new StringBuilder().append(sbd.n0_amount).toString();
		plu.vatcode = sbd.n0_vat_tax_rate_id;
		plu.ticket_payable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = false;
		plu.notFound = 1;
		plu.itemType = 0;
		this.ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, this.ws);
	}
	/**
	 * Adds a promo on the whole transaction, labelled with the order id, for the row amount. A
	 * failure is only logged, so process carries on with the next row.
	 */
	public void processDiscount(final SalesBridgeData sbd, final String rewardType) {
		try {
			this.ws.T_Manager.injectManualTotPromo(new StringBuilder("## --> Sales Bridge promo for order ").append(sbd.sz_order_id).toString(), sbd.sz_order_id, rewardType, new StringBuilder(String.valueOf(sbd.n0_amount)).toString(), false, this.ws);
		}
		catch (Exception ex) {
			Sam_2.logger.info(new StringBuilder("Error in processDiscount insert promo ").append(ex.getMessage()).toString());
		}
	}
	public void processDiscountOnItem(final SalesBridgeData sbd, final String rewardType) {
		try {
			// Reward type 310 sets a fixed discount amount, and any other value sets a percentage.
			// Both are taken from n0_amount.
			if (rewardType == "310") {
				this.ws.T_Manager.setManualDiscAmt(sbd.n0_amount);
			}
			else {
				this.ws.T_Manager.setManualDiscPerc(sbd.n0_amount);
			}
			// Applies the manual discount just set to all current item lines. Exceptions are
			// logged as severe and not rethrown.
			this.ws.T_Manager.updateManualDiscount(this.ws.T_Manager.getItemLines(), -1, this.ws);
		}
		catch (Exception ex) {
			Sam_2.logger.severe(new StringBuilder("Error in processDiscountOn item ").append(ex.getMessage()).toString());
		}
	}
	public void processPayment(final SalesBridgeData sbd) {
		try {
			// The store language and the full tender list are loaded before the lookup, so that
			// addTender below can work with defined tenders.
			final int language = this.ws.lh.getStoreLangFromDb(this.ws.Store_id, this.ws, SamMain.pgPool);
			this.ws.T_Manager.getAllDefinedTenders(this.ws, language, false);
			final TenderRecord tenderRecord = new TenderRecord();
			String szQuery = TenderRecord.query_get_tender_from_tenderToLog;
			// The logo here comes from the logged-in operator, not from ws.Logo_id as in process.
			szQuery = szQuery.replaceFirst(":<logo>", new StringBuilder().append(this.ws.operatorLogIn.getLogo()).toString());
			szQuery = szQuery.replaceFirst(":<company>", new StringBuilder().append(this.ws.Company_id).toString());
			szQuery = szQuery.replaceFirst(":<store>", new StringBuilder().append(this.ws.Store_id).toString());
			szQuery = szQuery.replaceFirst(":<tendertolog>", Matcher.quoteReplacement(escapeSqlLiteral(new StringBuilder().append(sbd.sz_code).toString())));
			final String q_result = SendYB.execute(1003, szQuery, this.ws);
			// A result shorter than 10 characters, such as an empty JSON array "[]", is treated as
			// no tender found and the method returns without paying.
			if (!BaseElvis.isQueryResultOk(q_result) || q_result.length() < 10) {
				Sam_2.logger.info(new StringBuilder("Error executing query:").append(szQuery).toString());
				return;
			}
			final TenderRecord[] tenderRecords = (TenderRecord[])BaseElvis.gson.fromJson(q_result, TenderRecord[].class);
			if (tenderRecords != null) {
				// The first matching tender is charged the whole net total, so the payment settles
				// the sale before the transaction is closed.
				tenderRecords[0].amount = this.ws.T_Manager.getNetTotal();
				Sam_2.logger.info(new StringBuilder("processPayment tender ").append(ToStringBuilder.reflectionToString(tenderRecords[0])).toString());
				this.ws.T_Manager.addTender(tenderRecords[0]);
				final Payment payment = new Payment();
				try {
					SamMain.logger.fine("Calling endOfTransaction at the end of Sales Bridge paymentProcess");
					// endOfTransaction is called right after the tender is added. Any rows after
					// the payment row are therefore handled after the sale has been closed.
					payment.endOfTransaction(false, this.ws);
				}
				catch (RemoteException re) {
					SamMain.logger.severe(new StringBuilder("Remote exception on endOfTransaction ").append(re.toString()).toString());
				}
			}
			else {
				this.ws.errorManager.exec("SAM", "0009", this.ws);
			}
		}
		catch (Exception ex) {
			Sam_2.logger.info(new StringBuilder("Error in processPayment: ").append(ex.getMessage()).toString());
		}
	}
	/**
	 * Doubles single quotes so the value stays one SQL string literal. A null value is returned
	 * unchanged.
	 */
	private static String escapeSqlLiteral(final String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}
}
