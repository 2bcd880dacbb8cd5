/*
 * Prints an itemized receipt for the current transaction, grouping units by the kind of discount
 * they received. printReceipt first turns every non-voided item line into one ItemrowsDiscounts
 * record per unit and tags each with the discounts it got from the promo engine. It writes those
 * records into the tmp_itemrows table and then calls printItem once per section; each section
 * reads back aggregated rows for one exact combination of discount flags. Totals and tenders, card
 * points, limited offers, bottom lines and billing follow. After the fiscal document closes,
 * fidelity messages and digital-coupon burning and emission are printed as separate non-fiscal
 * slips. The section order, the header flags and totDiscCartaInsieme are shared state, so the
 * calls must stay in the order printReceipt uses.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.ditech.models.DiTechCard;
import zenvifen.ditech.models.DitechDigitalCouponBurnAnswer;
import zenvifen.ditech.models.DitechDigitalCouponEmitAnswer;
import zenvifen.ditech.models.DitechDigitalCouponFields;
import zenvifen.ditech.models.DitechMessageNotify;
import zenvifen.helpers.DBCheckColumn;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jwebsocket.ParmVal;

import org.apache.commons.lang3.ArrayUtils;

import peldeTra.ItemrowsDiscounts;
import peldeTra.OverLimitContingentate;
import peldeTra.RowScontrinoChiaro;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

/**
 * One instance is bound to one Receipt and one Sam_2. Its fields carry state between the sections
 * of a single print, so printReceipt resets the section flags and the fidelity subtotal at the
 * start of each run.
 */
public class PrintScontrinoChiaro implements MsgConstants  {

	/**
	 * The transaction manager (T_Manager), the promo engine (pim.hp), the device options and every
	 * database call in this class are all reached through this reference.
	 */
	Sam_2 ws;  /* Riferimento oggetto padre */
	/**
	 * Output target for every printed line. printReceipt resets it at the start of each print.
	 */
	Receipt receipt;
	/**
	 * Scratch value that holds the VAT table entry of the unit currently being expanded. It is
	 * overwritten for each unit.
	 */
	VatTable vat;
	/**
	 * Starts as an empty Customer and is replaced by the first entry of customerArray only when a
	 * card is present. The points, coupon and promovar code below read customer.loyalty[0],
	 * counters and promovars from it.
	 */
	Customer customer = new Customer();
	/**
	 * Card data fetched in printSaldiContingentati. Its SaldiContingentate entries drive the first
	 * part of the limited-offers section.
	 */
	DiTechCard card;
	/**
	 * One record per sold unit, filled by fromPluArrayToItemrowsEntries and written row by row
	 * into tmp_itemrows.
	 */
	ItemrowsDiscounts[] ird;
	DBCheckColumn dbcheckColumn = new DBCheckColumn();
	/**
	 * Promo-engine itemrow ids already claimed by an earlier unit. This list lets units of the
	 * same line pick up different discount rows instead of all taking the first one.
	 */
	ArrayList<Integer> itemrowsAlreadyProcessed; 
	/**
	 * Maps a promo host id to the number of coupons to request. checkDigitalCoupons replaces it
	 * with what the promo engine reports.
	 */
	HashMap<String, Integer> hmDigitalCoupon = new HashMap<String, Integer>();
	int itemLines;
	int xact_type;
	/**
	 * Fidelity discount summed over sections CARTAINSIEMEANDMM and CARTAINSIEME. It is printed
	 * once, at the end of section CARTAINSIEME.
	 */
	int totDiscCartaInsieme = 0;
	/**
	 * Set by section CARTAINSIEMEANDMM or CARTAINSIEMEANDMANDISC after the fidelity header is
	 * printed, so later fidelity sections don't print it again.
	 */
	private boolean headerFidelytyDiscPrinted = false;
	/**
	 * Set by section ALTRISCONTI so that section SCONTIMANUALI does not repeat the "ALTRI SCONTI"
	 * header.
	 */
	private boolean headerMassMarketDiscPrinted = false;
	/**
	 * Section codes passed to printItem. printReceipt calls them in the order 1, 2, 3, 4, 5, 7, 6.
	 * The subtotal block at the end of printItem compares against the literals 1, 4 and 5, which
	 * are equal to these constants.
	 */
	private final int CARTACONAD = 1;
	private final int CARTAINSIEMEANDMM = 2;
	private final int CARTAINSIEMEANDMANDISC = 3;
	private final int CARTAINSIEME = 4;
	private final int ALTRISCONTI = 5;
	private final int SENZASCONTI = 6;
	private final int SCONTIMANUALI = 7;
	/**
	 * True only while the four-argument printReceipt is running. When true, the suspended layout
	 * shows pre-bill wording and leaves out the "sospeso" banner.
	 */
	private boolean preBill = false;

	// *******************************************************************************
	// * Costruttore
	// *******************************************************************************
	public PrintScontrinoChiaro(Receipt receipt , Sam_2 ws){ 
		// Transaction state is read through ws at print time, not copied here. Only the
		// transaction type is captured now.
		this.ws = ws;
		this.receipt = receipt;
		this.xact_type = ws.T_Manager.get_xact_type();
	}

	/**********************************************************
	 * Create an array of records containing items discounts
	 */
	private void fromPluArrayToItemrowsEntries() {
		// The loop below writes one slot per unit of each kept line, so this sum has to cover
		// every unit it produces. createTableItemrows walks the whole array and reads every slot.
		ird = new ItemrowsDiscounts[ws.T_Manager.getItemCount() + ws.T_Manager.getRefundVoucherCount() + ws.T_Manager.getComboItemCount()];
		// This local shadows the itemLines field, so the field is not touched here.
		int itemLines = ws.T_Manager.getItemLines();
		int irdIndex = 0;
		// xactNum is stamped on every record so that the queries on tmp_itemrows can select only
		// this transaction.
		int y = 0, currItemRow = -1, xactNum = ws.T_Manager.getTransactionNumber();
		// rewardType is declared outside both loops, so after a line is finished it holds the last
		// reward type read for any of that line's discounts.
		int e,rewardType = 0, startIrdIndex = 0, endIrdIndex = 0;
		// fidDisc and mmDisc record whether any unit got a fidelity or mass-market discount. They
		// are used and cleared only in the 313 block after each line.
		boolean fidDisc = false, mmDisc = false;

		// A fresh claim list for each print, so itemrow ids from an earlier print do not block
		// discounts now.
		itemrowsAlreadyProcessed = new ArrayList<Integer>(); 

		for(e = 0; e < itemLines; e++) {
			// Voided lines and lines of item type 6 produce no records at all.
			if(ws.T_Manager.pluArray[e].voided) continue;
			if(ws.T_Manager.pluArray[e].itemType == 6) continue; 
			// Remembers the first slot of this line so the post-line pass can revisit every unit
			// of it.
			startIrdIndex = irdIndex;
			// Each unit becomes its own record. A line with qty 3 yields three records that share
			// guiIndex, code and price, and each one gets its own discount attribution.
			for(y=0; y < ws.T_Manager.pluArray[e].qty; y++){
				ird[irdIndex] = new ItemrowsDiscounts();
				ird[irdIndex].xactNum = xactNum;
				// guiIndex is one-based (line e = 0 becomes 1). The same value, as a string, is
				// the key of pluDisc below and the ordering key of the read query.
				ird[irdIndex].guiIndex = e + 1;
				ird[irdIndex].itemDescr = ws.T_Manager.pluArray[e].descr;
				ird[irdIndex].itemCode = ws.T_Manager.pluArray[e].code;
				ird[irdIndex].itemPrice =  ws.T_Manager.pluArray[e].price;
				ird[irdIndex].vat = ws.T_Manager.pluArray[e].vat;
				ird[irdIndex].weight = ws.T_Manager.pluArray[e].weight;
				ird[irdIndex].item_type = ws.T_Manager.pluArray[e].itemType;
				ird[irdIndex].multipack_barcode = ws.T_Manager.pluArray[e].sz_multipack_barcode;

				// Check tax code
				vat = ws.T_Manager. vatTable.get(ws.T_Manager.pluArray[e].vatcode);
				if(vat == null) { //--- Does not exist
					ws.T_Manager.updateVatTable(ws.T_Manager.pluArray[e], false);
					vat = ws.T_Manager.vatTable.get(ws.T_Manager.pluArray[e].vatcode);
				}

				// Department and tax id are copied onto the record because the read query groups
				// on them and receipt.Item needs them per row.
				ird[irdIndex].rtDeptId = vat.rtDeptId;
				ird[irdIndex].taxIdentifier = vat.taxIdentifier;
				// -1 means this unit has not yet claimed a promo-engine itemrow.
				currItemRow = -1;

				/******************************************************************
				 * All discounts available for this item on promo engine. It can be
				 * promo source ID or manual discounts (negative PID)
				 ******************************************************************/
				Set<PluDiscount> coll = ws.pim.hp.pluDisc.get(ird[irdIndex].guiIndex +"");
				if(coll != null) {
					for(PluDiscount pDisc : coll) {
						
						/*******************************************************
						 * If is a manual discount assign the amount to the FIRST
						 * unit of the item only. Each record in itemrows is
						 * only one unity.
						 ********************************************************/
						if(pDisc.n0_promo_id < 0) {
							// A negative promo id marks a manual discount. Every unit of the line
							// is flagged, but the amount goes only to unit 0. Example: qty 3 with
							// a manual discount of 50 gives unit 0 manDiscAmt 50 and units 1 and 2
							// manDiscAmt 0. All three still carry the flag, so they fall into the
							// same manual-discount section.
							ird[irdIndex].bManualDiscount = true;
							if(y == 0) {
								ird[irdIndex].manDiscAmt += pDisc.n2_disc_amt;
								ird[irdIndex].manPromoDescr = pDisc.szPromoDecr;
								ird[irdIndex].itemrow = pDisc.n0_itemrow_id;
							}
							
						} else {
							/********************************************
							 * More than one discount source can have the
							 * same itemrowID. For example a fidelity + 
							 * mass market discount.
							 ********************************************/
							if(currItemRow == -1) { //Not processed yet
								// The first automatic discount seen by this unit claims its
								// itemrow id. If an earlier unit already claimed that id, the
								// claim is dropped and the next discount in the set may claim
								// instead. Example: rows 10 and 11 on a two-unit line give row 10
								// to unit 0 and row 11 to unit 1.
								currItemRow = pDisc.n0_itemrow_id;
								if(itemrowsAlreadyProcessed.size() != 0 && itemrowsAlreadyProcessed.contains(currItemRow)) {
									currItemRow = -1;
									continue;
								}
							} else {
								// Once a row is claimed, only discounts carrying that same itemrow
								// id are added to this unit. This is how a fidelity discount and a
								// mass-market discount on one row are combined.
								if(pDisc.n0_itemrow_id != currItemRow) continue;
							}

							String triggerCode;
							// Only positive promo ids are looked up in the promo engine. Id 0
							// reaches the else branch and is treated as an ITEM trigger.
							if(pDisc.n0_promo_id > 0) { //--- It is not a Manual discount
								triggerCode = ws.pim.hp.getTriggerCodeType(pDisc.n0_promo_id +"");
								
								/************************************************
								 * Discards TOTAL and TENDER discounts and
								 * reward types 319 and 322
								 ************************************************/
								String applyOn = ws.pim.hp.getApplyOn(pDisc.n0_promo_id +"");
								// These skips come after the itemrow claim, so the row stays
								// claimed by this unit even when the discount itself is dropped.
								if("TOTAL".equalsIgnoreCase(applyOn)) continue;
								if("TENDER".equalsIgnoreCase(applyOn)) continue;
								
								// The reward type is kept in the outer variable, so the 313 check
								// after the line sees the last value read here.
								rewardType =  ws.pim.hp.getRewardType(pDisc.n0_promo_id +"");
								if(rewardType == 319) continue;
								if(rewardType == 322) continue;

							} 
							else {
								triggerCode = "ITEM";
							}
							
							// The claimed itemrow is written only when a discount actually
							// contributes, so a unit whose discounts were all skipped keeps its
							// earlier itemrow value.
							ird[irdIndex].itemrow = currItemRow;

							// Promos flagged as fidelity split by trigger type. TENDER triggers go
							// to tenderDiscount and bTenderDiscount, which section 1 reads; all
							// others go to the fidelity amount. Both kinds add points and set
							// fidPromoDescr.
							if(ws.pim.hp.getFidelityPromo(pDisc.n0_promo_id +"") == 1) {
								
								if("TENDER".equalsIgnoreCase(triggerCode)) {
									ird[irdIndex].bTenderDiscount = true;
									ird[irdIndex].tenderDiscount += pDisc.n2_disc_amt;
								} else {
									ird[irdIndex].bFidelityDiscount = true;
									ird[irdIndex].fidDiscAmt += pDisc.n2_disc_amt;
									fidDisc = true;
								}

								ird[irdIndex].points += pDisc.n0_points;
								ird[irdIndex].fidPromoDescr = ws.pim.hp.getDescr(pDisc.n0_promo_id +"");
							} else {
								// Every non-fidelity promo counts as mass market. Its amount and
								// description are accumulated on this unit.
								ird[irdIndex].bMassMarketDiscount = true;
								ird[irdIndex].mmDiscAmt += pDisc.n2_disc_amt;
								ird[irdIndex].mmPromoDescr = ws.pim.hp.getDescr(pDisc.n0_promo_id +"");
								mmDisc = true;
							}


						}
					}
				}
				
				// The claimed id is recorded even when it is -1, that is, when the unit claimed
				// nothing.
				itemrowsAlreadyProcessed.add(currItemRow);
				currItemRow = -1;
				irdIndex++;
			} //--- for(y=0; y < ws.T_Manager.pluArray[e].qty; y++)
			
			// startIrdIndex and endIrdIndex bound the slots written for this line.
			endIrdIndex = irdIndex;		

			// When the last reward type read is 313, every unit of the line is given the fidelity
			// and mass-market flags seen on the line. Example: qty 4 with a discount only on unit
			// 0 moves all four units into the discounted section instead of splitting the line
			// across two sections.
			if(rewardType == 313) {
				for(y = startIrdIndex; y < endIrdIndex; y++ ) {
					if(fidDisc) ird[y].bFidelityDiscount = true;
					if(mmDisc) ird[y].bMassMarketDiscount = true;
				}
				fidDisc = false; 
				mmDisc = false;
			}
		}
	}






	/******************************************************************
	 * Create temporay Postgres table where save discount per item
	 ******************************************************************/
	private void createTableItemrows() {
		// The transaction start string is stored in xdate, and getItemrowsFromTmpTable filters on
		// the same string.
		String sql = null, xactDate = ws.T_Manager.getStartOfTransaction();
		String result = "", dataBlock = "";
		ItemrowsDiscounts tmpird;

		/************************************************************
		 * Create the temporary table on server only the first time.
		 ************************************************************/
		sql = "CREATE UNLOGGED TABLE IF NOT EXISTS public.tmp_itemrows ( " +
				"xdate timestamp without time zone, " +
				"xactNum  integer, " +
				"guiIndex integer, " +
				"itemrow  integer, " +
				"itemDescr character varying, " +
				"itemCode character varying, " +
				"itemPrice integer, " +
				"weight integer, " +
				"vat character varying, " +
				"taxIdentifier character varying, " +
				"rtDeptId integer, " +
				"bFidelityDiscount   boolean, " +
				"bMassMarketDiscount boolean, " +
				"bManualDiscount     boolean, " +
				"bTenderDiscount     boolean, " +
				"tenderDiscount integer, " +
				"fidPromoDescr character varying, " +
				"fidDiscAmt integer, " +
				"mmPromoDescr character varying, " +
				"mmDiscAmt integer, " +
				"manPromoDescr character varying, " +
				"manDiscAmt integer, " +
				"points     integer, " +
				"item_type  integer, " +
				"multipack_barcode character varying" +
				")";

		//if this table has already been created check if the column item_type needs to be added
		//if the column does not exist its better to recreate the tmp_itemrows table
		if (!DBCheckColumn.checkColumn("public", "tmp_itemrows", "item_type")) {
			// When the table exists without the item_type column, it is dropped and recreated in a
			// single statement string. The INSERT below has no column list, so this column order
			// must match the order in which each tuple is built.
			sql = " DROP TABLE IF EXISTS public.tmp_itemrows ;" + "CREATE UNLOGGED TABLE IF NOT EXISTS public.tmp_itemrows ( " +
					"xdate timestamp without time zone, " +
					"xactNum  integer, " +
					"guiIndex integer, " +
					"itemrow  integer, " +
					"itemDescr character varying, " +
					"itemCode character varying, " +
					"itemPrice integer, " +
					"weight integer, " +
					"vat character varying, " +
					"taxIdentifier character varying, " +
					"rtDeptId integer, " +
					"bFidelityDiscount   boolean, " +
					"bMassMarketDiscount boolean, " +
					"bManualDiscount     boolean, " +
					"bTenderDiscount     boolean, " +
					"tenderDiscount integer, " +
					"fidPromoDescr character varying, " +
					"fidDiscAmt integer, " +
					"mmPromoDescr character varying, " +
					"mmDiscAmt integer, " +
					"manPromoDescr character varying, " +
					"manDiscAmt integer, " +
					"points     integer, " +
					"item_type  integer, " +
					"multipack_barcode character varying" +
					")";
		}

		// If creation fails the method returns before inserting, and the section queries then find
		// no rows for this transaction. This method only adds rows; readers isolate the current
		// transaction by xactNum and xdate.
		result = SendYB.execute(1001, sql, ws);
		if(BaseElvis.isQueryResultOk(result) == false) {
			MainElvis.logger.severe("Error creating table public.tmp_itemrows " + result);
			return;
		}

		MainElvis.logger.info("item array len is: " + ird.length);
		// Each record becomes one parenthesized tuple of one multi-row INSERT.
		for(ItemrowsDiscounts tmp : ird) {
			tmpird = tmp;
			
			// dataBlock is empty before the first tuple, so the comma is added only between
			// tuples.
			if(dataBlock.length() > 2) dataBlock += ",";
			// Descriptions are escaped in place on the ird records by doubling single quotes. A
			// null description is concatenated as the text null.
			if(tmpird.itemDescr != null) tmpird.itemDescr = tmpird.itemDescr.replaceAll("'", "''");
			if(tmpird.fidPromoDescr != null) tmpird.fidPromoDescr = tmpird.fidPromoDescr.replaceAll("'", "''");
			if(tmpird.mmPromoDescr != null) tmpird.mmPromoDescr = tmpird.mmPromoDescr.replaceAll("'", "''");
			if(tmpird.manPromoDescr != null) tmpird.manPromoDescr = tmpird.manPromoDescr.replaceAll("'", "''");
			// Values are written in table-column order. Booleans are rendered by Java as true or
			// false, which the database accepts as boolean literals.
			dataBlock += "('" + xactDate + "', " + tmpird.xactNum + ", " + tmpird.guiIndex + ", " + tmpird.itemrow + ", '" + tmpird.itemDescr + "', '" + quoteLiteral(tmpird.itemCode) + "', " + tmpird.itemPrice + ", " + tmpird.weight + ", '" + quoteLiteral(tmpird.vat) + "', '" +
					quoteLiteral(tmpird.taxIdentifier) + "', " + tmpird.rtDeptId + ", " + tmpird.bFidelityDiscount + ", " + tmpird.bMassMarketDiscount + ", " +
					tmpird.bManualDiscount + ", " + tmpird.bTenderDiscount + ", " + tmpird.tenderDiscount + ", '" + tmpird.fidPromoDescr + "', " + tmpird.fidDiscAmt + ", '" +
					tmpird.mmPromoDescr + "', " + tmpird.mmDiscAmt + ", '" + tmpird.manPromoDescr + "', " + tmpird.manDiscAmt + ", " + tmpird.points + ", " + tmpird.item_type + ", '" + quoteLiteral(tmpird.multipack_barcode) + "')";
		}

		// All units go to the server in one round trip. A failure is only logged, and printing
		// carries on with whatever the table holds.
		sql = "INSERT INTO public.tmp_itemrows VALUES" + dataBlock;
		result = SendYB.execute(1001, sql, ws);
		if(BaseElvis.isQueryResultOk(result) == false) {
			MainElvis.logger.severe("Error inserting data into public.tmp_itemrows " + result);
			return;
		}
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal. Example: AB'1
	 * becomes AB''1. String.valueOf turns a null value into the text null.
	 */
	private static String quoteLiteral(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/*************************************************************
	 * Read from the temporary table the items of the current
	 * transaction with the given combination of discount flags
	 *             
	 * @return An array of itemrows, sorted by guiIndex, with item of the 
	 *         specified group and discounts; null if none
	 */
	private RowScontrinoChiaro[] getItemrowsFromTmpTable(boolean tenderDisc, boolean fidDisc, boolean mmDisc, boolean manDisc, int xactNum) {

		// xactDate must be the same string createTableItemrows wrote, or the xdate filter matches
		// nothing.
		String sql = null, result = "", xactDate = ws.T_Manager.getStartOfTransaction();
		RowScontrinoChiaro[] rows;

		// The outer select adds the first guiIndex at which each code appears in this transaction,
		// so the groups come back in the order the items were entered.
		sql = "SELECT (SELECT i.guiindex FROM public.tmp_itemrows as i WHERE i.xactNum = " + xactNum + " AND i.itemcode= items.code ORDER BY guiindex LIMIT 1), * FROM "; 
		// The inner select collapses every unit that shares description, code, price, weight, VAT
		// data, item type and multipack barcode. Worked example: 3 units at 200 with one fidelity
		// discount of 30 give howmany 3, extprice 600, unitprice 200, nettoprice (600 - 30) / 3 =
		// 190 using integer division, netextprice 570 and automaticdisc 30.
		sql += "(SELECT count(*) AS howmany, sum(itemprice) AS extprice, sum(fiddiscamt) AS fiddisc, sum(mmdiscamt) AS massmdisc, sum(mandiscamt) AS manualdisc,";
		sql += " sum(tenderdiscount) AS tenderdisc, sum(points) AS points, (sum(itemprice) / count(*)) AS unitprice,";
		// manualdisc is subtracted into nettoprice and netextprice, but it is left out of
		// automaticdisc. The printed "sc." line therefore shows only promo-engine discounts.
		sql += " ((sum(itemprice) - sum(fiddiscamt) - sum(mmdiscamt) - sum(mandiscamt) - sum(tenderdiscount)) / count(*)) as nettoprice,";
		sql += " (sum(itemprice) - sum(fiddiscamt) - sum(mmdiscamt) - sum(mandiscamt) - sum(tenderdiscount)) as netextprice,";
		sql += " (sum(fiddiscamt) + sum(mmdiscamt) + sum(tenderdiscount)) as automaticdisc, itemdescr AS description,";
		sql += " itemcode AS code, weight AS weight, vat AS vat, taxidentifier AS taxidentifier, rtdeptid AS rtdeptid, item_type AS item_type, multipack_barcode AS multipack_barcode";
		// All four flags are matched exactly, so each section sees only units with precisely its
		// flag combination.
		sql += " FROM public.tmp_itemrows WHERE btenderdiscount =" + tenderDisc + " AND bfidelitydiscount = " + fidDisc;
		sql += " AND bmassmarketdiscount = " + mmDisc + " AND bmanualdiscount = " + manDisc;
		// xactNum and xdate together isolate this transaction from rows left in the table by
		// earlier prints.
		sql += " AND xactNum = " + xactNum + " AND xdate = '" + xactDate + "'";
		sql += " GROUP BY itemdescr, itemcode, itemprice, weight, vat, taxidentifier, rtdeptid, item_type, multipack_barcode) as items";
		sql += " ORDER BY guiindex";
                
                MainElvis.logger.finer("Executing query: " + sql);

		// The result is a JSON array of row objects. A non-OK result is split into the two cases
		// below.
		result = SendYB.execute(1003, sql, ws);
		if(BaseElvis.isQueryResultOk(result) == false) {
			// The leading space in this marker is how an empty selection is told apart from a real
			// error. Both cases return null, so callers treat "no rows" and "query failed" the
			// same way.
			if(" NO RECORD FOUND".equalsIgnoreCase(result)) {
				MainElvis.logger.info("No record found for current selection");
			} else {
				MainElvis.logger.severe("Error reading table public.tmp_itemrows " + result);
			}
			return null;
		}

		MainElvis.logger.info("Result is: " + result);
		// Gson maps the query's column aliases onto the fields of RowScontrinoChiaro by name.
		rows = BaseElvis.gson.fromJson(result, RowScontrinoChiaro[].class);

		return rows;
	}


	/**
	 * Prints each billing document that has lines into the open receipt, passing false as the
	 * second argument. printReceipt calls it only when bl_billing_inside_receipt is set.
	 */
	private void printAnyBilling() {
		if(ws.T_Manager.billing != null && ws.T_Manager.billing.billLines.size() > 0) {
			MainElvis.logger.info("Printing 1st Billing inside receipt... ");
			ws.T_Manager.billing.print(receipt, false, ws);
		}
		if(ws.T_Manager.UPBbilling != null && ws.T_Manager.UPBbilling.billLines.size() > 0 ) {
			ws.T_Manager.UPBbilling.print(receipt, false, ws);
		}
	}

	public void printReceipt(int opid, boolean suspended, String orderNumber, boolean preBill) {

		// Sets the flag only for the duration of the delegated call. It is cleared afterwards so
		// later three-argument calls default to the normal suspended wording.
		this.preBill = preBill;

		printReceipt(opid, suspended, orderNumber);

		this.preBill = false;

	}

	public void printReceipt(int opid, boolean suspended, String orderNumber) {
		// The receipt buffer is reset before anything is built, so each call starts a fresh
		// document.
		receipt.Reset(ws);

		MainElvis.logger.info(" --------------------------------------------------");
		MainElvis.logger.info(" ----------- Start PrintScontrinoChiaro -----------");
		MainElvis.logger.info(" --------------------------------------------------");
		MainElvis.logger.info("Billing is null? " + (ws.T_Manager.billing == null));

		// The order matters: records must be built before the table is written, and every
		// printItem call below reads from that table.
		fromPluArrayToItemrowsEntries();
		createTableItemrows();

		// Section state is reset here because the same instance can print more than once.
		headerFidelytyDiscPrinted = false;
		headerMassMarketDiscPrinted = false;
		totDiscCartaInsieme = 0;

		// A normal sale opens the fiscal document and prints the header. A suspended one prints
		// non-fiscal details, with a banner naming the transaction unless this is a pre-bill.
		if(!suspended) {
			receipt.Start2ST(ws);
			receipt.Header(ws);
		} else {
			receipt.cleanReceiptDetails(ws);
			receipt.startNF(ws);
			if(!preBill) {
				receipt.printNFSpecial("     *** Scontrino Num. " + ws.T_Manager.getTransactionNumber() + " sospeso ***",1, 0, ws);
			}
		}

		/********************************************************** 
		 * CARTA FIDELITY 
		 **********************************************************/
		if(ws.T_Manager.customerArray.size() > 0) {
			// Only the first customer is used. This and later code expect loyalty[0] to exist on
			// it.
			customer = ws.T_Manager.customerArray.get(0);
			if(ws.customerLookup.isFidelityModeDitech()) {
				// The card line's label depends on customerLookup's fidelity mode. It goes through
				// T_Manager's receipt reference rather than the receipt field.
				ws.T_Manager.receipt.printNF("C. INSIEME " + customer.loyalty[0].sz_code, ws);
			} else {
				ws.T_Manager.receipt.printNF("CARTA FIDELITY " + customer.loyalty[0].sz_code, ws);
			}
		}

		MainElvis.logger.info("Stampo Item e sconti per pagamenti con carta Conad ");
		// The section order drives the shared flags. Section 2 prints the fidelity header that 3
		// and 4 then skip. Section 4 prints the fidelity subtotal gathered in 2 and 4. Section 5
		// prints the header that 7 skips. Section 6 runs last so the suspended total follows every
		// item.
		printItem(suspended, CARTACONAD);

		MainElvis.logger.info("Stampo Item e sconti fidelity combinati con Mass Market");
		printItem(suspended, CARTAINSIEMEANDMM);

		MainElvis.logger.info("Stampo Item e sconti fidelity combinati con Sconti Manuali");
		printItem(suspended, CARTAINSIEMEANDMANDISC);

		MainElvis.logger.info("Stampo Item e sconti fidelity");
		printItem(suspended, CARTAINSIEME);

		MainElvis.logger.info("Stampo Item e altri sconti");
		printItem(suspended, ALTRISCONTI);
		printItem(suspended, SCONTIMANUALI);

		MainElvis.logger.info("Stampo Item senza sconti");
		printItem(suspended, SENZASCONTI);

		// The lottery code is printed between the items and the totals.
		ws.T_Manager.printLotteryCode();

		/*************************************************************************************
		 * Stampa fine scontrino parlante
		 *************************************************************************************/ 
		if(ws.nsf.getScontrinoParlanteData() != null) {
			// The customer's tax code is attached as personal or business according to which check
			// nsf reports.
			if(ws.nsf.isCF()) {
				receipt.setPersonalTaxCode(ws.nsf.getScontrinoParlanteData(), ws);
			}
			if(ws.nsf.isPIVA()) {
				receipt.setBusinessTaxCode(ws.nsf.getScontrinoParlanteData(), ws);
			}
		}

		/*************************************************************************************
		 * Stampa fine DDT
		 *************************************************************************************/ 
		if(ws.nsf.get_ddt_Cf_iva() != null) {
			// The DDT value is checked with both validators, so it can be set as personal,
			// business, both or neither.
			boolean isCF = ws.isCfValid(ws.nsf.get_ddt_Cf_iva());
			boolean isPIVA = ws.isPivaValid(ws.nsf.get_ddt_Cf_iva());
			if(isCF) {
				receipt.setPersonalTaxCode(ws.nsf.get_ddt_Cf_iva(), ws);
			}
	
			if(isPIVA) {
				receipt.setBusinessTaxCode(ws.nsf.get_ddt_Cf_iva(), ws);
			}
		}

		MainElvis.logger.info("Stampo TOTALE e PAGAMENTI");
		// Discounts on the total, then the totals and payments, are sent before the non-fiscal
		// trailer lines.
		printTotalAndTender();

		/**********************************************************
		 * NUMERO DI ARTICOLI 
		 **********************************************************/
		receipt.printNF(" ", ws);
		// The article count comes from T_Manager, not from the grouped rows printed above.
		receipt.printNF("NUMERO DI ARTICOLI   :" + ws.T_Manager.getItemCount(), ws); 

		/**********************************************************
		 * CARTA FIDELITY e PUNTI
		 **********************************************************/ 
		if(ws.T_Manager.customerArray.size() > 0 && !suspended) {

			// The card code and holder name are printed only for completed sales. A blank line
			// stands in when either name part is null.
			receipt.printNF("#:  " + customer.loyalty[0].sz_code, ws);
			if(customer.sz_first_name != null && customer.sz_last_name != null) {
				receipt.printNF(customer.sz_first_name + " " + customer.sz_last_name, ws);
			} else {
				receipt.printNF(" ", ws);
			}

			receipt.printNF("DETTAGLI PUNTI CARTA", ws);
			// Prints balance and earned points per campaign, or falls back to the points earned in
			// this transaction when the card has no counters.
			printCastellettoPunti();
		}

		/*************************************************************************
		 * Stampa sezione Saldi Contingentati
		 ************************************************************************/
		if(Parms.printSaldiContingentate && !suspended )
			printSaldiContingentati();  

		// A suspended document ends here with the bottom lines and barcode. No end of transaction
		// is sent, and no coupons or messages are printed.
		if(suspended) {
			printBottomLines(true);
			receipt.endNF(ws);
		} else {
			// Marketing text tied to the total is printed before the bottom lines.
			ws.mktInfo.checkMarketingInfo("TOTAL", "RECEIPT_MSG", receipt);

			printBottomLines(true);

			// Billing goes either into the receipt before Eot, or as separate documents after it
			// with the true argument, depending on this option.
			if(ws.deviceOptions.bl_billing_inside_receipt ) {
				printAnyBilling();
			}

			// Closes the fiscal transaction. Everything after this point is printed outside it.
			receipt.Eot(ws);

			if(!ws.deviceOptions.bl_billing_inside_receipt) {
				// print any billing request
				if (ws.T_Manager.billing != null && ws.T_Manager.billing.billLines.size() > 0) {
					MainElvis.logger.info("Printing 1st Billing after receipt... ");
					ws.T_Manager.billing.print(receipt, true, ws);
				}
				if (ws.T_Manager.UPBbilling != null && ws.T_Manager.UPBbilling.billLines.size() > 0) {
					ws.T_Manager.UPBbilling.print(receipt, true, ws);
				}
			}

			// Print a second copy of billing request if configured
			if (ws.T_Manager.billing != null && ws.T_Manager.billing.billLines.size() > 0 && ws.deviceOptions.bl_print_billing_twice) {
				// Only the main billing gets the optional second copy; UPB billing is printed
				// once.
				MainElvis.logger.info("Printing Retailer Billing(s) after receipt... ");
				ws.T_Manager.billing.print(receipt, true, ws);	    	
			}

			// Back2ST is called before the fidelity messages and coupons, each of which opens and
			// closes its own non-fiscal document.
			receipt.Back2ST(ws);      
			printFidelityMessages();

			//Stampa Coupon DITECH se in modalita DITECH
			if(ws.customerLookup.isFidelityModeDitech()) {
				// Coupons used as item discounts are burned first, then coupons used as payment.
				// Only after that are new coupons requested.
				if(ws.T_Manager.digitalCouponUsedAsDiscount) {
					burnUsedDigitalCouponsasDisc();  //--- Coupon item used as discount 
				}
				burnUsedDigitalCoupons();  //--- Coupon used as payment
				checkDigitalCoupons();  //--- Coupon emitted
			}

		} //--- End if(suspended)

	}

	/*******************************************************************
	 * Stampa item raggruppati e sconti applicati
	 * 
	 * @param tipoSconti il tipo di sconto da stampare
	 * 
	 *******************************************************************/
	private void printItem(boolean suspended, int tipoSconti) { 

		// The section label is used only in log messages.
		String szDiscType = "";
		String fidelityHeader = ""; 
		String fidelitySummary = "";
		RowScontrinoChiaro[] rcptRow; 
		// Per-section sum of automatic discounts. It feeds the subtotal lines of sections 1 and 5.
		int totalDiscount = 0;
		int xactNum = ws.T_Manager.getTransactionNumber();

		// The fidelity header and subtotal wording follow customerLookup's fidelity mode.
		if(ws.customerLookup.isFidelityModeDitech()) {
			fidelityHeader ="SCONTI CARTA INSIEME";
			fidelitySummary = "TOT.SC.Carta INSIEME ";
		} else {
			fidelityHeader = "SCONTI CARTA FIDELITY";
			fidelitySummary = "TOT.SC.Carta FIDELITY ";
		}

		itemLines = ws.T_Manager.getItemLines();

		// Each case fixes one combination of (tender, fidelity, mass market, manual) flags and
		// decides whether its header is printed.
		switch(tipoSconti) {         
		case CARTACONAD:   //--- Tender discounts - Payment with TND CONAD
			szDiscType =" Sconti Carta CONAD";
			// Section 1 covers units whose only flag is the tender discount.
			rcptRow = getItemrowsFromTmpTable(true, false, false, false, xactNum);
			break;

		case CARTAINSIEMEANDMM:  //--- Fidelity discounts + Mass Market discounts 
			szDiscType =" Sconti Carta Insieme e Mass Market";
			rcptRow = getItemrowsFromTmpTable(false, true, true, false, xactNum);
			// Fidelity together with mass market always opens the fidelity header on a completed
			// sale and records that it did.
			if(rcptRow != null && !suspended){
				ws.T_Manager.receipt.printNF(fidelityHeader, ws);
				headerFidelytyDiscPrinted = true;
			}
			break;

		case CARTAINSIEMEANDMANDISC:    //--- Fidelity discounts + MANUAL discounts 
			szDiscType = " Sconti Carta Insieme e Manuali";
			rcptRow = getItemrowsFromTmpTable(false, true, false, true, xactNum);
			// Fidelity together with manual prints the header only when section 2 had no rows.
			if(rcptRow != null && !headerFidelytyDiscPrinted){
				if( !suspended){
					ws.T_Manager.receipt.printNF(fidelityHeader, ws);
					headerFidelytyDiscPrinted = true;
				}
			}
			break;

		case CARTAINSIEME:    //--- Only Fidelity discounts 
			szDiscType =" Sconti Carta Insieme" ;
			rcptRow = getItemrowsFromTmpTable(false, true, false, false, xactNum);
			// Fidelity-only prints the header when neither earlier fidelity section did, but it
			// does not set the flag.
			if(rcptRow != null && !headerFidelytyDiscPrinted) {
				if(!suspended){
					ws.T_Manager.receipt.printNF(fidelityHeader, ws);
				}
			}
			break;

		case ALTRISCONTI: /**** Mass market discounts and manual discounts   ****/
		{
			szDiscType =" Altri Sconti";
			// Section 5 merges mass market with manual and mass market alone. ArrayUtils.addAll
			// returns null when both inputs are null and a copy of the other array when one is
			// null, so the null test below still means "no rows".
			RowScontrinoChiaro[] rcptRowMMAndMan = getItemrowsFromTmpTable(false, false, true, true, xactNum);
			RowScontrinoChiaro[] rcptRowMMOnly = getItemrowsFromTmpTable(false, false, true, false, xactNum);
			rcptRow = (RowScontrinoChiaro[]) ArrayUtils.addAll(rcptRowMMAndMan, rcptRowMMOnly); 
			// Records the header so that section 7 (manual-only) does not print a second "ALTRI
			// SCONTI".
			if(rcptRow != null  && !suspended){
				ws.T_Manager.receipt.printNF("ALTRI SCONTI", ws);
				headerMassMarketDiscPrinted = true ;
			}
			break;
		}

		case SENZASCONTI:
			szDiscType =" Senza Sconti" ;
			// Units carrying no discount flag at all.
			rcptRow = getItemrowsFromTmpTable(false, false, false, false, xactNum);
			break;

		case SCONTIMANUALI:  //--- Only MANUAL discounts  
			szDiscType = " Sconti Manuali";
			// Manual-only rows print under the "ALTRI SCONTI" header unless section 5 already
			// printed it.
			rcptRow = getItemrowsFromTmpTable(false, false, false, true, xactNum);
			if(rcptRow != null && !headerMassMarketDiscPrinted){
				if( !suspended){
					ws.T_Manager.receipt.printNF("ALTRI SCONTI", ws);
				}
			}
			break;

		default:
			// An unknown section code prints nothing.
			MainElvis.logger.severe("Tipo sconto [" + tipoSconti + "] non riconosciuto. Entrata non processata");
			return;

		} //-- End switch

		/*********************************************************************************************
		 * No rows for this section: on suspend the total is printed anyway, and section 4 still
		 * prints the fidelity total of section 2
		 */
		if(rcptRow == null) {
			MainElvis.logger.info("Nessun elemento scontrino per la sezione - " + szDiscType);
			if(suspended && tipoSconti == SENZASCONTI) {
				printSuspendedTotal();
			}
			// Example: section 2 adds 120 to totDiscCartaInsieme and section 4 finds no rows. The
			// fidelity subtotal of 120 is still printed here.
			if(!suspended && tipoSconti == CARTAINSIEME && totDiscCartaInsieme > 0) {
				receipt.printNF(fidelitySummary +  ws.formatCurrency.getFormatted(totDiscCartaInsieme), ws);
				receipt.printNF("------------------------", ws);
			}
			return;
		}
		
		// From here the rows are in guiIndex order as returned by the query.
		MainElvis.logger.info("LOOP Elementi scontrino - " + szDiscType + " - Numero elementi: "+rcptRow.length);
		/******************************************************************************************** 
		 * loop sugli elementi dello scontrino per la specifica tipologia di sconto
		 ********************************************************************************************/

		for(RowScontrinoChiaro tmp : rcptRow) {

			/* 
			 * TRACE del record appartenente all'array
			 */
			traceCurrentRow(tmp);  

			// On a suspended sale the rows are printed only when bl_print_suspend_details is set.
			// Otherwise the loop has no effect and only the closing totals logic runs.
			if(!suspended || ws.deviceOptions.bl_print_suspend_details) {
				if(suspended) {
					// Suspended rows are plain text: the description padded or cut to 30
					// characters, a two-wide count, and the net extended price.
					String itemLine = String.format("%-30.30s  %2d    %s", tmp.description, tmp.howmany, ws.formatCurrency.getFormatted(tmp.netextprice));
					receipt.printNF(itemLine, ws);
					// The bracket shows gross minus automatic discount. In suspended mode
					// totalDiscount is summed but the section subtotals below are not printed.
					if(tmp.automaticdisc != 0) {
						receipt.printNF("    (" + ws.formatCurrency.getFormatted(tmp.extprice) + " - sc. " + 
								ws.formatCurrency.getFormatted(Math.abs(tmp.automaticdisc)) + ")", ws); 
						totalDiscount += Math.abs(tmp.automaticdisc);
					}
					if(tmp.points != 0) receipt.printNF("    punti articolo: " + tmp.points, ws);
					if(tmp.manualdisc != 0) {
						receipt.printNF("     ulteriore sc. " + ws.formatCurrency.getFormatted(Math.abs(tmp.manualdisc)), ws);
					}
				} else { 

					// Fiscal printers receive extprice as an absolute value. A zero stays zero, so
					// the combo tests on extprice below are unaffected.
					if (ws.isFiscalPrinter()){
						tmp.extprice = Math.abs(tmp.extprice);
					}

					// Rows of item type 4 are printed only as a message line, with the description
					// cut to 15 characters. They are not sent as a fiscal item.
					if(tmp.item_type == 4) {
						receipt.printNF(String.format("** " + ws.lh.getMsg(51450, 0) + " %-15.15s", tmp.description), ws);
						MainElvis.logger.info("SKIPPED SENDING REFUND VOUCHER TO Agency");
					} else {
						// While T_Manager reports a pending comment, it is printed before each
						// row.
						if(ws.T_Manager.hasComments()) {
							MainElvis.logger.info("## has comment 3: " + ws.T_Manager.getCommentToPrint());
							receipt.Comment(ws.T_Manager.getCommentToPrint(), ws);
						}

						switch(tmp.item_type) {
						// Multi VAT combo item
						case 13:
						{
							// Tracks whether any linked combo row was found in this section's
							// rows.
							boolean linkedPrinted = false;
							Plu p = null; 
							// A zero-priced combo row is looked up by code alone. Otherwise the
							// line with a non-zero price and item type 13 is used. p is
							// dereferenced below, so a matching line must exist.
							if( tmp.item_type == 13 && tmp.extprice == 0) {
								p = getPluRec(tmp.code);
							} else {
								p = getPluRecMultiIva(tmp.code);
							}
							// The combo's own price is printed only as non-fiscal text. The fiscal
							// amounts come from the linked rows sent through receipt.Item.
							if(tmp.howmany > 1){
								receipt.printNF(" " + tmp.howmany + " x " + ws.formatCurrency.getFormatted(p.comboItemPrice), ws);
							}
							// The printed combo amount is comboItemPrice times howmany. Example: 2
							// combos at 350 print 700.
							receipt.printNF(tmp.description + " " + ws.formatCurrency.getFormatted(p.comboItemPrice * tmp.howmany) , ws);
							if(tmp.item_type == 13 && tmp.extprice != 0 && tmp.automaticdisc != 0) {
								receipt.printNF("    (" + ws.formatCurrency.getFormatted(tmp.extprice) + " - sc. " + 
										ws.formatCurrency.getFormatted(Math.abs(tmp.automaticdisc)) + ")", ws); 
							}
							/*
							 * Print the linked items of the combo with different VATs
							 */
							for(RowScontrinoChiaro combo:  rcptRow){
								// Linked rows are matched by multipack barcode,
								// case-insensitively, and only among the rows of this same
								// section.
								if(		(combo.item_type == 14 && tmp.multipack_barcode.equalsIgnoreCase(combo.multipack_barcode)) ||
										(combo.item_type == 19 && tmp.multipack_barcode.equalsIgnoreCase(combo.multipack_barcode))){
									MainElvis.logger.info("Stampo comboMultiIva: " + combo.description);

									if(combo.howmany > 1){
										receipt.printNF(" " + combo.howmany + " x " + ws.formatCurrency.getFormatted(combo.nettoprice), ws);
									}
									// Each linked row is registered as a fiscal item at its net
									// extended price, after all its discounts.
									receipt.Item(combo.description, 1000, combo.netextprice, combo.rtdeptid,
											combo.weight, combo.taxidentifier, ws);
									linkedPrinted = true;
								} else {
									MainElvis.logger.info("Vorrei stampare itemType: " + tmp.item_type + "Stampo comboMultiIva: " + combo.description + " combo.multipack_barcode: " + combo.multipack_barcode + " ComboItemFather: " + tmp.description);
								}
							}
							// When no linked row was in this section, a zero-priced combo prints
							// every row of the manual-only section and a priced combo prints every
							// row of the no-discount section.
							if( !linkedPrinted ){
								RowScontrinoChiaro comboRowWithDisc[] = null;
								if(tmp.item_type == 13 && tmp.extprice == 0) {
									comboRowWithDisc = getItemrowsFromTmpTable(false, false, false, true, xactNum);
								} else if (tmp.item_type == 13 && tmp.extprice != 0) {
									comboRowWithDisc = getItemrowsFromTmpTable(false, false, false, false, xactNum);
								}
								if(comboRowWithDisc != null) {
									for(RowScontrinoChiaro combo:  comboRowWithDisc){
										if(combo.howmany > 1){
											receipt.printNF(" " + combo.howmany + " x " + ws.formatCurrency.getFormatted(combo.nettoprice), ws);
										}
										receipt.Item(combo.description, 1000, combo.netextprice, combo.rtdeptid,
												combo.weight, combo.taxidentifier, ws);
										// The manual-discount note here uses the unit price, not
										// the extended price.
										if(combo.manualdisc != 0) {
											receipt.printNF("    (" + ws.formatCurrency.getFormatted(combo.unitprice) + " - sc. " + 
													ws.formatCurrency.getFormatted(Math.abs(combo.manualdisc)) + ")", ws);
										}
									}
								} else {
									MainElvis.logger.info("## comboRowWithDisc: IS NULL");
								}
							}
							break;
						}

						// Linked items of a multi VAT combo, printed with their father
						case 19:
						// Linked rows print nothing of their own, because their combo row prints
						// them.
						case 14:
							break;
							// Not a multi VAT combo item
						default:
						{
							// Print quantity, or unit price for items with weight
							if(tmp.howmany > 1){
								// A multi-unit group shows the count and the net unit price.
								// Example: 3 units with net 570 show 3 x 190 before formatting.
								receipt.printNF(" " + tmp.howmany + " x " + ws.formatCurrency.getFormatted(tmp.nettoprice), ws);
							} else if(tmp.weight > 0){
								// A single weighted unit shows its original price per unit, read
								// from the first item line with the same code. The line is left
								// out when origprice is "0".
								Plu p = getPluRec(tmp.code);
								if(p != null) {
									if(!p.origprice.equalsIgnoreCase("0")) {
										try {
											String itemLine;
											// Unit type 2 prints the weight as a plain integer.
											// Other types split it into thousandths. Example: 1250
											// prints as 1,250.
											if(p.n0_unit_type == 2) {
												itemLine =  String.format(" %s x %d %s", ws.formatCurrency.getFormatted(Integer.parseInt(p.origprice)) , tmp.weight, p.sz_unit);
											} else {
												itemLine =  String.format(" %s x %d,%03d %s", ws.formatCurrency.getFormatted(Integer.parseInt(p.origprice)), tmp.weight/1000, tmp.weight%1000, p.sz_unit);
											}
											receipt.printNF(itemLine, ws);
										} catch(Exception e) {
											MainElvis.logger.severe(e.getMessage());
										}
									}		
								} 
							}

							// The fiscal amount is the net extended price, so every discount of
							// the group, manual included, is already taken off.
							receipt.Item(tmp.description, 1000, tmp.netextprice, tmp.rtdeptid,
									tmp.weight, tmp.taxidentifier, ws);
							
							// The bracket line and totalDiscount use only automatic discounts.
							// Sections 2 and 4 also add them to the shared fidelity subtotal;
							// section 3 does not.
							if(tmp.automaticdisc != 0) {
								receipt.printNF("    (" + ws.formatCurrency.getFormatted(tmp.extprice) + " - sc. " + 
										ws.formatCurrency.getFormatted(Math.abs(tmp.automaticdisc)) + ")", ws); 
								totalDiscount += Math.abs(tmp.automaticdisc);
								
								if(tipoSconti == CARTAINSIEME || tipoSconti == CARTAINSIEMEANDMM) {
									totDiscCartaInsieme += Math.abs(tmp.automaticdisc);
								}
							}
							// Points and any manual discount are printed as notes under the item.
							if(tmp.points != 0) receipt.printNF("    punti articolo: " + tmp.points, ws);
							if(tmp.manualdisc != 0) {
								receipt.printNF("     ulteriore sc. " + ws.formatCurrency.getFormatted(Math.abs(tmp.manualdisc)), ws);
							}
							break;
						}
						} //--- End of switch(tmp.item_type)                                                                
					}
				} //-- End of else if(suspended)
			} //--- End if(!suspended || ws.deviceOptions.bl_print_suspend_details)
		} //---  for(RowScontrinoChiaro tmp : rcptRow)

		// After the last section of a suspended sale, the transaction totals are printed. On a
		// completed sale, sections 1 and 5 print their own subtotal, and section 4 prints the
		// fidelity subtotal of sections 2 and 4 combined. Example: 50 in section 2 plus 30 in
		// section 4 prints 80.
		if(suspended && tipoSconti == SENZASCONTI ) {
			printSuspendedTotal();
		} else if(!suspended) {   
			// The literals 1, 4 and 5 are equal to the tender, fidelity-only and other-discounts
			// section codes.
			if(tipoSconti == 1 && rcptRow.length>0 && totalDiscount > 0){
				receipt.printNF("TOT.SC.Carta CONAD   " + ws.formatCurrency.getFormatted(totalDiscount), ws);
				receipt.printNF("------------------------", ws);
			}
			else if (tipoSconti == 4 && totDiscCartaInsieme > 0) {
				// Prints the accumulated fidelity subtotal, followed by a separator line.
				receipt.printNF(fidelitySummary +  ws.formatCurrency.getFormatted(totDiscCartaInsieme), ws);
				receipt.printNF("------------------------", ws);
			}
			else if (tipoSconti == 5 && rcptRow.length > 0 && totalDiscount > 0) {
				receipt.printNF("TOT. ALTRI SCONTI    " + ws.formatCurrency.getFormatted(totalDiscount), ws);
			}
		}
	} 


	private Plu getPluRec(String code) {

		// Returns the first line with the code, voided ones included, or null when no line
		// matches.
		for(int i=0; i<ws.T_Manager.getItemLines(); i++){
			if(ws.T_Manager.pluArray[i].code.equals(code)) return ws.T_Manager.pluArray[i];
		}
		return null;
	}

	/**
	 * Like getPluRec, but only a line of item type 13 with a non-zero price qualifies.
	 */
	private Plu getPluRecMultiIva(String code) {

		for(int i=0; i<ws.T_Manager.getItemLines(); i++){
			if(ws.T_Manager.pluArray[i].code.equals(code) 
					&& ws.T_Manager.pluArray[i].price != 0 
					&& ws.T_Manager.pluArray[i].itemType == 13 ) {
				return ws.T_Manager.pluArray[i];
			}
		}
		return null;
	}

	/*******************************************************************************
	 * Stampa il riepilogo scontrino in caso di sospensione
	 *******************************************************************************/
	private void printSuspendedTotal() {
		// The totals come from T_Manager, not from the printed rows, so they hold even when the
		// item details were not printed.
		int totDisc = ws.T_Manager.getTotalDiscount();

		receipt.printNF("--------------------------------------", ws);

		// Suspended and pre-bill layouts differ only in wording. The footnote about manual
		// discounts not being recovered appears only for a suspension.
		if(!preBill) {
			if(totDisc != 0) {
				receipt.printNF("Sconto su ammontare scontrino          " + 
						ws.formatCurrency.getFormatted(totDisc) + " (*)", ws);
			}

			// Uses the same printNFSpecial arguments as the suspension banner in printReceipt.
			receipt.printNFSpecial("Ammont. scontrino sospeso              " + 
					ws.formatCurrency.getFormatted(ws.T_Manager.getNetTotal()), 1, 0, ws);

			if(totDisc != 0) {
				receipt.printNF("", ws);
				receipt.printNF(" (*) eventuali sconti manuali", ws);
				receipt.printNF("     non saranno recuperati", ws);
			}
		} else {
			if(totDisc != 0) {
				receipt.printNF("Sconto su ammontare preconto          " + 
						ws.formatCurrency.getFormatted(totDisc) + " (*)", ws);
			}

			receipt.printNFSpecial("Ammont. preconto              " + 
					ws.formatCurrency.getFormatted(ws.T_Manager.getNetTotal()), 1, 0, ws);	
		}
	}





	/*************************************************
	 * Solo per debugging.
	 * @param r
	 *************************************************/
	private void traceCurrentRow(RowScontrinoChiaro r) {	
		// Every line is logged at FINER, so this output is visible only at that log level.
		MainElvis.logger.finer(" Record being processed:");
		MainElvis.logger.finer("- howmany   \t\t" + r.howmany);
		MainElvis.logger.finer("- extprice  \t\t" + r.extprice);
		MainElvis.logger.finer("- fiddisc   \t\t" + r.fiddisc);
		MainElvis.logger.finer("- massmdisc\t\t" + r.massmdisc);
		MainElvis.logger.finer("- manualdisc\t\t" + r.manualdisc);
		MainElvis.logger.finer("- tenderdisc\t\t" + r.tenderdisc);
		MainElvis.logger.finer("- automaticdisc\t" + r.automaticdisc);
		MainElvis.logger.finer("- points\t\t\t" + r.points);
		MainElvis.logger.finer("- unitprice\t\t" + r.unitprice);
		MainElvis.logger.finer("- nettoprice\t\t" + r.nettoprice);
		MainElvis.logger.finer("- netextprice\t" + r.netextprice);
		MainElvis.logger.finer("- weight\t\t\t" + r.weight);
		MainElvis.logger.finer("- description\t" + r.description);
		MainElvis.logger.finer("- code\t\t\t" + r.code);
		MainElvis.logger.finer("- vat\t\t\t" + r.vat);
		MainElvis.logger.finer("- taxidentifier\t" + r.taxidentifier);
		MainElvis.logger.finer("- rtdeptid\t\t" + r.rtdeptid);
	}

	private void burnUsedDigitalCoupons() {
		String response = "";
		String couponCode = "";
		DitechDigitalCouponBurnAnswer ditechResp;

		// Burning needs the card code from customer.loyalty[0], so nothing is done without a card.
		if(ws.T_Manager.customerArray.size() == 0) {
			Sam_2.logger.info("No Customer card present do not try to burn digital coupons");
			return;
		}

		if(ws.T_Manager.usedDigitalCoupons.size() == 0) return;

		// Index e is used both for the coupon code and for the tender amount printed on the slip,
		// which relies on the two lists lining up by position.
		for(int e = 0; e < ws.T_Manager.usedDigitalCoupons.size(); e++) {
			couponCode = ws.T_Manager.getCouponCode(e);

			MainElvis.logger.info("DitechPrintSconrtinoChiaro coupon " + couponCode);

			if(couponCode == null) {
				continue;
			}

			// Burn request via the fidelity client, sending the card, store, transaction, operator
			// and terminal ids.
			response = SamMain.fidClient.onBurnFixValueDigitalCoupon(couponCode,  customer.loyalty[0].sz_code,
					 ws.Store_id, ws.T_Manager.getTransactionNumber(), ws.operator_id, ws.Pos_id);
			ditechResp = SamMain.fidClient.parseXmlRespBurn(response);
			// A response that does not parse, or return code 1, is only logged. Any other numeric
			// return code counts as success.
			if(ditechResp == null) {
				MainElvis.logger.severe("Handle malformed response from Ditech");
			} else if(Integer.parseInt(ditechResp.ReturnCode) == 1) {
				MainElvis.logger.severe("Handle Error response from Ditech");
			} else {
				//Stampa il coupon
				receipt.startNF(ws);
				// Each successfully burned coupon gets its own non-fiscal slip showing the code,
				// the value and the bottom lines without a barcode.
				receipt.printNF("", ws);
				receipt.printNF("codice " + couponCode, ws);
				receipt.printNF("valore       " + ws.formatCurrency.getFormatted(ws.T_Manager.getTndAmountByInd(e)) + " Eur", ws);
				receipt.printNF("", ws);
				printBottomLines(false);
				receipt.endNF(ws);
			}
		}
	}

	/*******************************************************************
	 * Burn the digital coupons used as item discounts
	 ********************************************************************/
	private void burnUsedDigitalCouponsasDisc() {
		String response = "";
		String couponCode = "";
		DitechDigitalCouponBurnAnswer ditechResp;

		// Coupons used as discounts are found among the item lines, not among the tenders.
		if(ws.T_Manager.customerArray.size() == 0) {
			Sam_2.logger.info("No Customer card present do not try to burn digital coupons");
			return;
		}

		if(ws.T_Manager.getItemLines() == 0) return;

		for(int e = 0; e < ws.T_Manager.getItemLines(); e++) {
			// A line qualifies only when its code starts with "98", it carries a coupon answer and
			// it is not voided.
			if(ws.T_Manager.pluArray[e].code.startsWith("98") == false) {
				continue;
			}
			if(ws.T_Manager.pluArray[e].ditechCouponAnswer == null) {
				continue;
			}
			if(ws.T_Manager.pluArray[e].voided == true) {
				continue;
			}
			couponCode = ws.T_Manager.pluArray[e].code;
			
			MainElvis.logger.info("Burning coupon code: " + couponCode);

			if(couponCode == null) {
				continue;
			}

			// Burning is done without printing anything. Failures are only logged, so the sale is
			// not affected.
			response = SamMain.fidClient.onBurnFixValueDigitalCoupon(couponCode,  customer.loyalty[0].sz_code, ws.Store_id, 
												ws.T_Manager.getTransactionNumber(), ws.operator_id, ws.Pos_id);
			ditechResp = SamMain.fidClient.parseXmlRespBurn(response);
			if(ditechResp == null) {
				MainElvis.logger.severe("Handle malformed response from Ditech");
			} else if(Integer.parseInt(ditechResp.ReturnCode) == 1) {
				MainElvis.logger.severe("Handle Error response from Ditech");
			}
		}
	}


	/*********************************************************************************
	 * Call Ditech WS to ask available coupon for item initiatives
	 *********************************************************************************/
	private void checkDigitalCoupons() {
		String promoHostId, result;
		int numOfCoupons;

		// Emission needs the card code, so it is skipped without a customer.
		if(ws.T_Manager.customerArray.size() == 0) {
			Sam_2.logger.info("No Customer card present do not check for digital coupons");
			return;
		}


		// The field is replaced with the promo engine's current request map. Each key is a promo
		// host id and each value is the number of coupons to request for it.
		hmDigitalCoupon = ws.pim.hp.getDigitalCouponToAsk();

		if(hmDigitalCoupon.size() == 0) return;

		Set<String> s = hmDigitalCoupon.keySet();
		Iterator<String> it = s.iterator();

		// Each promo is handled on its own: open a waiting dialog, request emission, pause, then
		// let processDCResponseOnEmitRequest close the dialog and print.
		while(it.hasNext()) {
			promoHostId = it.next();
			numOfCoupons = hmDigitalCoupon.get(promoHostId);

			MainElvis.logger.info("Asking  Num. Coupons: " + numOfCoupons + " for promoCode: " + promoHostId + " for card: " + 
					customer.loyalty[0].sz_code + " from store: " + ws.Store_id);

			//pre messaggio OnWait per Ditech
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(51507, 0)),
					new ParmVal("Info1", ws.lh.getMsg(51527, 0)),
					new ParmVal("Info2", ws.lh.getMsg(51528, 0)),
					new ParmVal("Info3", ws.lh.getMsg(50086, 0)),
					new ParmVal("Button", ""),
					new ParmVal("Callback", "NONE"));

			// The dialog has no button and a NONE callback, so it stays open until
			// processDCResponseOnEmitRequest closes it.
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

			//Chiamata DITECH 
			result = SamMain.fidClient.onEmitFixValueDigitalCoupons(promoHostId, numOfCoupons, customer.loyalty[0].sz_code,
					ws.Store_id, ws.Pos_id, ws.operator_id, ws.T_Manager.getTransactionNumber());

			// Pauses 2000 ms after a null answer and 100 ms otherwise before the response is
			// processed.
			if(result == null) {
				try {
					Thread.sleep(2000);
				} catch(InterruptedException e2) {				
				}
			} else {
				try {
					Thread.sleep(100);
				} catch(InterruptedException e2) {				
				}
			}
			
			// Only "OK" means online coupons were printed. A null answer, a parse error, KO, an
			// unknown code or a warning all fall through to the offline slip.
			result = processDCResponseOnEmitRequest(result);
			if(result != null) continue;
			//--- No response from Registry, emission codes must be calculated
			printOfflineCoupon(promoHostId, numOfCoupons, customer.loyalty[0].sz_code, ws.Store_id, ws.Pos_id, ws.operator_id, ws.T_Manager.getTransactionNumber());
		} //--- while(it.hasNext()) {
	}


	/**
	 * Builds a recovery slip whose barcode encodes the terminal, transaction, day of year and
	 * coupon count, so the coupons can be redeemed later.
	 */
	private void printOfflineCoupon(String promoHostId, int numOfCoupons, String cardNum, int storeId, int posId,
			int opId, int xactNum) {

		String barcode;
		// The day of year is taken from the local date at print time.
		LocalDate localDate = LocalDate.now();
		int dayOfTheYear = localDate.getDayOfYear();

		// Each field is clamped to its width in the barcode. The clamped values are also the ones
		// printed in the slip details.
		if(posId > 99) posId = 99;
		if(xactNum > 9999) xactNum = 9999;
		if(numOfCoupons > 99) numOfCoupons = 99;

		// Layout is 9 + pos(2) + xact(4) + day(3) + count(2), 12 digits in total. Example: pos 7,
		// xact 9999, day 45 and 3 coupons give 907999904503.
		barcode = String.format("9%02d%04d%03d%02d", posId, xactNum, dayOfTheYear, numOfCoupons);

		/*********************************************************************
		 * Create check digit barcode
		 *********************************************************************/
		try {
			// An EAN-13 check digit is appended, giving 13 digits. If it cannot be computed, the
			// 12-digit code is printed anyway.
			barcode += ws.eanManager.getEAN13CheckDigit(barcode);

		} catch(Exception e) {
			MainElvis.logger.warning("error calculating check digit for code " + barcode);
		}

		receipt.startNF(ws);
		receipt.printNF("", ws);
		receipt.printNF(" SCONTRINO DI RECUPERO PER LA RACCOLTA", ws);
		receipt.printNF("    " + getInitiativeDescription(promoHostId), ws);
		receipt.printNF("Codice        - " + promoHostId, ws);
		receipt.printNF("Numero Carta  - " + cardNum, ws);
		receipt.printNF("Numero Coupon - " + numOfCoupons, ws);
		receipt.printNF("Dettagli Scontrino", ws);
		receipt.printNF("  Numero Cassa     : " + posId, ws);
		receipt.printNF("  Numero Operatore : " + opId, ws);
		receipt.printNF("  Numero Scontrino : " + xactNum, ws);
		receipt.printNF("", ws);
		// The barcode is printed between blank lines, with the store-staff notice after it.
		receipt.printBarcode(2, barcode, ws);
		receipt.printNF("", ws);
		receipt.printNF("Rivolgiti al personale", ws);
		receipt.printNF("del negozio per ricevere", ws);
		receipt.printNF("informazioni", ws);

		receipt.endNF(ws);	
	}


	/**
	 * Returns the description of an initiative whose host id starts with the given id, matched
	 * case-insensitively, or "non definita" when the query fails or finds nothing.
	 */
	private String getInitiativeDescription(String promoHostId) {
		// Single quotes in the id are doubled before it goes into the quoted pattern.
		String szQuery = "select sz_description from promodef.initiative where sz_host_id ilike '" + String.valueOf(promoHostId).replace("'", "''") + "%'";
		String result = SendYB.execute(1002, szQuery, ws);
		if(BaseElvis.isQueryResultOk(result)) return result;
		return "non definita"; 
	}

	/******************************************************
	 * Process the Ditech answer to a coupon emission request.
	 * Returns "OK" when the coupons have been printed,
	 * null otherwise.
	 ******************************************************/
	private String processDCResponseOnEmitRequest(String response) {
		DitechDigitalCouponEmitAnswer digitCoupon;

		MainElvis.logger.fine("Response from Ditech: " + response);
		
		//chiudo Messaggio ONWait per DITECH
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
		// The waiting dialog is closed before any check, so it closes even for a null response.
		MainElvis.logger.fine("INFO DIALOG Closed!");

		// A null response means the offline slip will be printed by the caller.
		if(response == null) return null;

		try {
			// A parse failure shows a blocking error dialog and returns null, which also leads to
			// the offline slip.
			digitCoupon = BaseElvis.gson.fromJson(response, DitechDigitalCouponEmitAnswer.class);
		} catch(Exception e) {
			MainElvis.logger.severe("Error processing response: " + e.getMessage());
			showMessageErrorMsg("Mancata risposta da Server Centrale");
			return null;
		}

		MainElvis.logger.fine("Digital coupon correctly mapped:" );
		MainElvis.logger.fine("- requestIDField:           " + digitCoupon.Response.requestIDField);
		MainElvis.logger.fine("- responderIDField:         " + digitCoupon.Response.responderIDField);
		MainElvis.logger.fine("- responseTimestampField:   " + digitCoupon.Response.responseTimestampField);
		MainElvis.logger.fine("- responseDescriptionField: " + digitCoupon.Response.responseDescriptionField);
		
		// Logging only; the description block may be absent.
		if(digitCoupon.Response.responseDescriptionField != null) {
			MainElvis.logger.fine("- responseDescriptionField.languageField:        " + digitCoupon.Response.responseDescriptionField.languageField);
			MainElvis.logger.fine("- responseDescriptionField.typeCodeField: " +  "\t   " + digitCoupon.Response.responseDescriptionField.typeCodeField);
			MainElvis.logger.fine("- responseDescriptionField.valueField: " +  "\t   " + digitCoupon.Response.responseDescriptionField.valueField);
		} else {
			MainElvis.logger.fine("- responseDescriptionField: " + "\t    is null");
		}
		
		// The response code is acted on only when a Coupons section is present. Without one, the
		// warning branch runs.
		if(digitCoupon.Coupons != null) {
			MainElvis.logger.fine("- How many coupons: " + "\t\t   " +  digitCoupon.Coupons.length);
		
			// KO shows the server message in a blocking dialog. OK prints the coupons. Any other
			// code is logged and returns null.
			switch(digitCoupon.Response.responseCodeField) {
			case "KO":
				showMessageErrorMsg( digitCoupon.Response.responseMessageField);
				MainElvis.logger.warning("Digital coupon failure response is: " + digitCoupon.Response.responseMessageField);
				return null;
			case "OK":
				printDigitalCoupons(digitCoupon.Coupons);
				return("OK");
			} 
			MainElvis.logger.warning("Unknown response code [" + digitCoupon.Response.responseCodeField +"] received from Ditech");
			return null;
		} else {
			MainElvis.logger.fine("- Coupons section is null. Process Warning section of the message");
			// Warning text and remaining quota are only logged, not shown to the operator.
			if(digitCoupon.Warning != null ) {
				String szMsg = digitCoupon.Warning.Message;

				if(digitCoupon.Contingentamento != null) {
					szMsg += "<br>Residuo: " +  digitCoupon.Contingentamento.Residuo;
				}

				MainElvis.logger.warning("WARNING from Ditech Service: " + szMsg);

				return null;
			}
			
			MainElvis.logger.warning("WARNING Nessun coupon emesso!!!");
			return null;
		}
	}

	/**
	 * Opens an error dialog with an abort callback and blocks in waitSync on GENERIC_INPUT, then
	 * closes the dialog once that call returns.
	 */
	private void showMessageErrorMsg(String msg) {
		//messaggio di errore per Ditech
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", ws.lh.getMsg(51507, 0)),
				new ParmVal("Info1", ws.lh.getMsg(51529, 0)),
				new ParmVal("Info2", msg),
				new ParmVal("Info3", ws.lh.getMsg(51522, 0)),
				new ParmVal("Button", ws.lh.getMsg(50236, 0)),
				new ParmVal("Callback", "CALLBACK_ABORT"));

		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
		ws.waitSync.execute("GENERIC_INPUT",false);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);	
	}


	/**
	 * Prints each coupon as its own non-fiscal document: header lines, text lines, the coupon code
	 * as a barcode, then footer lines.
	 */
	private void printDigitalCoupons(DitechDigitalCouponFields[] dcf) {
		String[] headerLines = null;
		String[] textLines = null;
		String[] footerLines = null;


		// Without a card, nothing is printed even though coupons were returned.
		if(ws.T_Manager.customerArray.size() == 0) {
			Sam_2.logger.info("No Customer card present do not process digital coupons");
			return;
		}

		for(DitechDigitalCouponFields d : dcf) {
			Sam_2.logger.info("Printing coupon code: " + d.Codice);
			Sam_2.logger.info("response message: " + d.ResponseMessage);
			Sam_2.logger.info("response header: " + d.MessageHeader);
			Sam_2.logger.info("response text: " + d.Text);
			Sam_2.logger.info("response footer: " + d.MessageFooter);



			try {
				// Each section is split on "<br>". Example: "A<br>B" gives two printed lines. A
				// null section throws NullPointerException, which is caught and turns the section
				// into null, so it is left out.
				headerLines = d.MessageHeader.split("<br>");
			} catch(NullPointerException e) {
				Sam_2.logger.warning("section HEADER of DIGITAL COPUPON is empty!");
				headerLines = null;
			}

			try {
				textLines = d.Text.split("<br>");
			} catch(NullPointerException e) {
				Sam_2.logger.warning("section TEXT of DIGITAL COPUPON is empty!");
				textLines = null;
			}

			try {
				footerLines = d.MessageFooter.split("<br>");
			} catch(NullPointerException e) {
				Sam_2.logger.warning("section FOOTER of DIGITAL COPUPON is empty!");
				footerLines = null;
			}

			receipt.startNF(ws);

			if(headerLines != null) {
				for(String line : headerLines) {
					// The regex \n replaces embedded newlines with spaces, keeping each printed
					// line on one row.
					line = line.replaceAll("\\n", " ");
					receipt.printNF(line, ws);
				}

				receipt.printNF(" ", ws);
			}

			if(textLines != null) {
				for(String line : textLines) {
					line = line.replaceAll("\\n", " ");
					receipt.printNF(line, ws);
				}

				receipt.printNF(" ", ws);
			}

			receipt.printNF(" ", ws);
			// The barcode is surrounded by blank lines. The footer is not followed by a blank
			// line.
			receipt.printBarcode(2, d.Codice, ws);
			receipt.printNF(" ", ws);
			receipt.printNF(" ", ws);

			if(footerLines != null) {
				for(String line : footerLines) {
					line = line.replaceAll("\\n", " ");
					receipt.printNF(line, ws);
				}
			}

			receipt.endNF(ws);	
		}
	}   

	/**
	 * Sends the payments in two passes: first every non-cash tender, then, only when RT is
	 * configured, the cash tenders. Without RT the first pass also sends cash and the second loop
	 * does not run. Example with RT: [cash 1000, card 500] sends card first, then cash.
	 */
	private void printTotalAndTender() {
		TenderRecord[] tenderArray = ws.T_Manager.getTenderArray();
		// Shared by both passes, so the total-discount block is printed exactly once, before the
		// first Total of either pass.
		boolean totDiscPrinted = false;

		/******************************************************************
		 * Sending payments different than cash (cash is skipped when
		 * RT is configured)
		 ******************************************************************/
		int tenderCount = ws.T_Manager.getTenderCount();
		for(int i = 0; i < tenderCount; i++) {
			// A null entry ends the whole pass, not just that entry.
			if(tenderArray[i] == null) {
				SamMain.logger.warning("Entry " + i + " inside tenderArray is NULL");
				break;
			}
			if(tenderArray[i].bVoided) {
				SamMain.logger.fine("Tender voided found at entry = " + i);
				continue;
			}

			// Cash and cash-management tenders are held back for the second pass only when RT is
			// configured.
			if(ws.T_Manager.isCashOrCashMngTender( tenderArray[i].tender_type) && ws.isRTConfigured()) {
				SamMain.logger.fine("Tender CASH at entry = " + i + " skipped!");
				continue;
			}
			
			// Rounding entries are not sent as payments when RT is configured, and change lines
			// are never sent.
			if(ws.T_Manager.isRoundingTender( tenderArray[i].tender_type) && ws.isRTConfigured()) {
				SamMain.logger.fine("Tender rounding not sent to printer at entry = " + i);
				continue;
			}
			
			if(tenderArray[i].bIsChange) {
				SamMain.logger.fine("Do not send change to printer at entry = " + i);
				continue;
			}

			int ind = i;
			int tndAmt = tenderArray[ind].amount;
			// Negative amounts are skipped.
			if(tndAmt < 0) continue;
			if(tenderArray[ind].bVoided) continue;
			
			if(totDiscPrinted == false) {
				ws.pim.hp.printDiscount(false, false, 0, receipt, null, false, null, ws);
				totDiscPrinted = true;
			}

			SamMain.logger.info("getNetTotal(): " + ws.T_Manager.getNetTotal() +  " RoundTotal: " +  ws.T_Manager.getRoundTotal());
			// The first pass sends the net total plus the rounding total as the receipt total.
			receipt.Total(ws.T_Manager.getNetTotal() + ws.T_Manager.getRoundTotal(), tndAmt, tenderArray[ind].n0_rt_payment_id, 
					tenderArray[ind].n0_rt_notpaid_subtype_id, tenderArray[ind].n0_rt_kind_of_sale_id, 
					tenderArray[ind].numOfTickets, tenderArray[ind].sz_default_descr, ws);
		}
		
		/******************************************************
		 * Sending cash payments (only when RT is configured,
		 * non cash is skipped)
		 ******************************************************/
		for(int i = 0; i < tenderCount && ws.isRTConfigured(); i++) {
			if(tenderArray[i] == null) {
				SamMain.logger.warning("Entry " + i + " inside tenderArray is NULL");
				break;
			}
			if(tenderArray[i].bVoided) {
				SamMain.logger.fine("Tender voided found at entry = " + i);
				continue;
			}

			if(ws.T_Manager.isRoundingTender( tenderArray[i].tender_type) && ws.isRTConfigured()) {
				SamMain.logger.fine("Tender rounding not sent to printer at entry = " + i);
				continue;
			}
			
			// The second pass keeps only cash and cash-management tenders.
			if(ws.T_Manager.isCashOrCashMngTender( tenderArray[i].tender_type) == false && ws.isRTConfigured()) {
				SamMain.logger.fine("Tender NON CASH at entry = " + i + " skipped!");
				continue;
			}
			
			
			if(tenderArray[i].bIsChange) {
				SamMain.logger.fine("Do not send change to printer at entry = " + i);
				continue;
			}

			int ind = i;
			int tndAmt = tenderArray[ind].amount;
			if(tndAmt < 0) continue;
			if(tenderArray[ind].bVoided) continue;
			
			
			if(totDiscPrinted == false) {
				ws.pim.hp.printDiscount(false, false, 0, receipt, null, false, null, ws);
				totDiscPrinted = true;
			}

			SamMain.logger.info("getNetTotal(): " + ws.T_Manager.getNetTotal() +  " RoundTotal: " +  ws.T_Manager.getRoundTotal());
			// The second pass sends the net total without the rounding total.
			receipt.Total(ws.T_Manager.getNetTotal(), tndAmt, tenderArray[ind].n0_rt_payment_id, 
					tenderArray[ind].n0_rt_notpaid_subtype_id, tenderArray[ind].n0_rt_kind_of_sale_id, 
					tenderArray[ind].numOfTickets, tenderArray[ind].sz_default_descr, ws);
		}
	}

	/**
	 * Used when the card has no counters. It prints the points of this transaction only, for every
	 * campaign key with a non-zero amount.
	 */
	private void printOfflineCastelletto() {

		String[] campaignInitiative; 
		int pointsByCampaign;
		Set<String> kSet = ws.pim.hp.pointsByAction.keySet();
		boolean isMainColl = false;

		for(String k : kSet) {
			pointsByCampaign = ws.pim.hp.getPointsForCampaign(k);
			if(pointsByCampaign == 0) continue;

			// Keys have the form "campaign,initiative". Example: "12,34" looks up the description
			// of campaign 12 and the collection type of initiative 34.
			campaignInitiative = k.split(",");

			isMainColl = ws.pim.hp.isPointCollection(campaignInitiative[1]);
			receipt.printNF(ws.customerLookup.getCampaignDescription(Integer.parseInt(campaignInitiative[0])), ws);
			receipt.printNF("------------------------", ws);
			// Point collections are labelled as receipt points. Other collections are labelled as
			// stamps (Bollini).
			if(isMainColl) {
				receipt.printNF("PUNTI SCONTRINO            " + pointsByCampaign, ws);
			} else {
				receipt.printNF("Num.Tot.Bollini            " + pointsByCampaign, ws);
			}
			receipt.printNF("------------------------", ws);
		}
	}


	/************************************************************************
	 * Stampa punti
	 ************************************************************************/
	private void printCastellettoPunti() { 

		int points;
		String key, campaignDescr;
		int totalPoints;
		int pointsByCampaign;
		ArrayList<String> keylist = new ArrayList<String>();

		// Without counter data, only the points of this transaction can be shown, so the offline
		// layout is used.
		if(customer == null) return;
		if(customer.counters == null) { //--- No counters for this card, process offline
			Sam_2.logger.fine("No counters for this card, print offline castelletto");
			printOfflineCastelletto();
			return;
		}

		Sam_2.logger.fine("Processing cards counters: " + customer.counters.length);

		for(int i = 0; i < customer.counters.length; i++) {
			// The available balance is points minus spent minus booked. Example: 500 - 100 - 50 =
			// 350.
			points = customer.counters[i].n0_points - customer.counters[i].n0_points_spent - customer.counters[i].n0_points_booked;
			key = customer.counters[i].n0_campaign_id +"," + customer.counters[i].n0_initiative_id;
			campaignDescr = customer.counters[i].campaignDescr;

			// Counters with both ids zero, and campaigns that isCampaignExpired reports as ended,
			// are skipped and not added to keylist.
			if((customer.counters[i].n0_campaign_id == 0 && customer.counters[i].n0_initiative_id == 0) || 
					isCampaignExpired(key)) {
				Sam_2.logger.fine("Campaign " + customer.counters[i].campaignDescr + " is not active. Skip printing saldo");
				continue;
			}

			Sam_2.logger.fine("Processing counter with key: " + key);
			// Every printed key is remembered so printAnyNewCastelletto prints only campaigns the
			// card had no counter for.
			keylist.add(key);

			pointsByCampaign = ws.pim.hp.getPointsForCampaign(key);

			Sam_2.logger.fine("points for current key: " + pointsByCampaign);

			// With nothing earned in this transaction, only the previous balance is shown.
			if(pointsByCampaign == 0) {
				receipt.printNF(campaignDescr, ws);
				receipt.printNF("------------------------", ws);
				receipt.printNF("PUNTI PRECEDENTI           " + points , ws);
				receipt.printNF("------------------------", ws);		
				continue;
			}
			// Example: balance 350 plus 40 earned prints 390 as the total.
			totalPoints = points + pointsByCampaign;
			receipt.printNF("------------------------", ws);
			receipt.printNF(customer.counters[i].campaignDescr, ws);
			receipt.printNF("PUNTI PRECEDENTI           " + points , ws);
			receipt.printNF("PUNTI SCONTRINO            " + pointsByCampaign , ws);
			receipt.printNF("TOT.    PUNTI              " + totalPoints, ws);
			receipt.printNF("------------------------", ws); 
		}

		// Campaigns that earned points now but have no counter on the card are printed afterwards.
		printAnyNewCastelletto(keylist);
	}

	/**
	 * Prints campaigns present in this transaction's points but not handled from the card
	 * counters. Keys with zero points are skipped.
	 */
	private void printAnyNewCastelletto(ArrayList<String> keylist) {
		String[] campaignId;
		boolean isMainColl = false;
		Set<String> kSet = ws.pim.hp.pointsByAction.keySet();
		int pointsByCampaign;

		for(String k : kSet) {
			if(keylist.contains(k) == false) {
				pointsByCampaign = ws.pim.hp.getPointsForCampaign(k);
				if(pointsByCampaign == 0) continue;

				String[] campaignInitiative = k.split(",");
				isMainColl = ws.pim.hp.isPointCollection(campaignInitiative[1]);

				campaignId = k.split(",");
				receipt.printNF(ws.customerLookup.getCampaignDescription(Integer.parseInt(campaignId[0])), ws);
				// A point collection is shown with a zero previous balance, so its total equals
				// this transaction's points. Stamp collections show only their count.
				if(isMainColl) {
					receipt.printNF("PUNTI PRECEDENTI           0", ws);
					receipt.printNF("PUNTI SCONTRINO            " + pointsByCampaign , ws);
					receipt.printNF("TOT.    PUNTI              " + pointsByCampaign, ws);
					receipt.printNF("------------------------", ws);
				} else {
					receipt.printNF("------------------------", ws);
					receipt.printNF("Num.Tot.Bollini            " + pointsByCampaign, ws);
					receipt.printNF("------------------------", ws);
				}					
			}	
		} 
	}

	public void printBottomLines(boolean printBarcode) {

		// Text trailer: store as 5 digits, terminal as 5 digits, user id right-aligned in 8
		// characters, transaction as 4 digits, joined by dashes.
		String botLine = String.format("%05d-%05d-%8s-%04d", ws.device_id.storeid, ws.Pos_id, ws.userId, ws.T_Manager.getTransactionNumber());
		receipt.printNF(" Neg -Term -Cassiere-Num.",ws);         
		receipt.printNF(botLine,ws);
		if(printBarcode) {
			// The barcode packs store (5 digits), device id (5 digits) and transaction (4 digits),
			// then the six yyMMdd characters of today's date. Note that it uses deviceid while the
			// text line uses Pos_id.
			String barcodedata = String.format("%05d%05d%04d%s", ws.device_id.storeid, ws.device_id.deviceid, ws.T_Manager.getTransactionNumber(), new SimpleDateFormat("yyMMdd").format(new Date()));
			receipt.printBarcode(4,barcodedata,ws);
		}
	}

	/**
	 * Stampa in coda allo scontrino lo stato dei saldi contingentati 
	 */
	private void printSaldiContingentati() {
		// Prints the limited-offer section in three parts: the card's own limit entries, then
		// limited promos the card did not list, then offers whose limit was already reached.
		boolean headerPrinted = false;
		int pidContingentata;
		String initiativeDescr;
		String pvarDescr;
		String codElDescr = "";
		int howMany, limit, alreadyUsed=0;
		ArrayList<String> limitedPromoProcessed = new ArrayList<String>();		
		ArrayList<String> limitedPromoIds = new ArrayList<String>();
		// The card is read fresh each time, so the section reflects the current lookup.
		card = ws.customerLookup.getDitechCard();

		if(card != null && card.SaldiContingentate != null && card.SaldiContingentate.length != 0) {
			MainElvis.logger.info("Processing entries [SaldiContingentate] of Fidelity Card...");

			for(int i = 0; i < card.SaldiContingentate.length; i++) {
				// The promovar key is COD_INI-COD_EL-ALG-store, and it resolves to the promo id of
				// the limit.
				pvarDescr = card.SaldiContingentate[i].COD_INI + "-" + card.SaldiContingentate[i].COD_EL + "-";
				pvarDescr += card.SaldiContingentate[i].ALG +"-" + ws.Store_id;
				pidContingentata = ws.pim.hp.getPidFromPromovar(pvarDescr);
				// The id is stored as a string before the -1 check, so it can be compared with the
				// string ids from getLimitedPromoIds below.
				limitedPromoProcessed.add("" + pidContingentata);

				if(pidContingentata == -1) {
					MainElvis.logger.info("Failed query on promodef.action_limits: do not process "  + pvarDescr);
					continue;
				}

				// howMany is the number of items rewarded by this promo in the current
				// transaction.
				howMany = ws.pim.hp.getItemsRewardedForPid(pidContingentata);
				initiativeDescr = ws.pim.hp.getInitiativeDescription(pidContingentata +"");
				if(initiativeDescr == null) continue;
				if(headerPrinted == false) {
					receipt.printNF("OFFERTE CONTINGENTATE", ws);
					receipt.printNF("------------------------", ws);
					headerPrinted = true;
				}

				/*******************************************************************************
				 * Codes starting with AR use the initiative description, the others
				 * the description of the barcode.
				 *******************************************************************************/
				if(howMany == 0) {
					// A promo with no items rewarded now is printed as having reached its maximum
					// quantity.
					receipt.printNF("RAGGIUNTA QUANTIT\u00c0 MASSIMA", ws);

				} else {
					// Element codes starting with AR print the initiative description. Other codes
					// print the barcode's item description.
					if(card.SaldiContingentate[i].COD_EL.startsWith("AR")) {
						receipt.printNF(initiativeDescr, ws);
					} else {
						receipt.printNF(getDescriptionFromBarcode(card.SaldiContingentate[i].COD_EL.trim()), ws);
					}
					receipt.printNF("Valore Consentito " + card.SaldiContingentate[i].TOTALE, ws);
					receipt.printNF("Valore Residuo    " + card.SaldiContingentate[i].RESIDUO, ws);
					receipt.printNF("Valore Usufruito  " + howMany, ws);
					// Remaining is the card's residual minus what this transaction used. Example:
					// residual 5 and 2 used print 3.
					receipt.printNF("Valore Rimanente  " + (card.SaldiContingentate[i].RESIDUO - howMany), ws);
				}

				receipt.printNF(" ", ws);
			}
			if(headerPrinted) receipt.printNF("------------------------", ws); 
		}

		/*******************************************************************************
		 * Now process any limited promo not present in card entries
		 * SaldiContingentate.
		 ******************************************************************************/
		limitedPromoIds = ws.pim.hp.getLimitedPromoIds();

		// A null list skips the second part. The over-limit part still runs.
		if(limitedPromoIds != null) {
			MainElvis.logger.info("Looking for any additional limited promo NOT IN [SaldiContingentate] of Fidelity Card...");

			for(String pid : limitedPromoIds) {
				// Promos already covered by a card entry are not repeated.
				if(limitedPromoProcessed.contains(pid)) continue;

				if(headerPrinted == false) {
					receipt.printNF("OFFERTE CONTINGENTATE", ws);
					receipt.printNF("------------------------", ws);
					headerPrinted = true;
				}

				initiativeDescr = ws.pim.hp.getInitiativeDescriptionFromPid(pid);
				if(initiativeDescr == null) continue;

				pidContingentata = Integer.parseInt(pid);
				howMany = ws.pim.hp.getItemsRewardedForPid(pidContingentata);
				// Without card data, the limit comes from the promo's trigger upper value and the
				// amount already used comes from the customer's promovars.
				limit = ws.pim.hp.getTriggerValueTo(pid);
				alreadyUsed = getSoldItemsFromPromovar(pidContingentata);
				codElDescr = getCodElFromDescr(pid);

				if(codElDescr.startsWith("AR")) {
					receipt.printNF(initiativeDescr, ws);
				} else {
					receipt.printNF(getDescriptionFromBarcode(codElDescr) , ws);
				}

				receipt.printNF("Valore Consentito " + limit, ws);
				// Example: limit 10, 4 already used and 3 rewarded now print residual 6 and
				// remaining 3.
				receipt.printNF("Valore Residuo    " + (limit - alreadyUsed), ws);
				receipt.printNF("Valore Usufruito  " + howMany, ws);
				receipt.printNF("Valore Rimanente  "+ (limit - alreadyUsed - howMany), ws);				
				receipt.printNF(" ", ws);
			}
			if(headerPrinted) receipt.printNF("------------------------", ws);
		}

		// The header state is passed on so the over-limit part prints the heading only if nothing
		// earlier did.
		printAnyOverLimitCastelletto(headerPrinted);
	}

	/**
	 * Lists active, in-date limited promos on items or groups whose code matches tmp_itemrows rows
	 * for this transaction number without a fidelity discount. It prints a count per promo and
	 * code as the quantity left undiscounted.
	 */
	private void printAnyOverLimitCastelletto(boolean headerPrinted) {
		OverLimitContingentate[] olc;
		String q_result;

		/*****************************************************************************************************
		 * Check for offer that has been requested but rewards not applied since no items left
		 *****************************************************************************************************/
                String szQuery = " SELECT count(a.n0_id) as howmany, a.n0_id AS promos, "+
                            "(SELECT sz_description from promodef.initiative where n0_id = a.n0_initiative_id) as initiative, "+
                            " CASE "+
                            "    WHEN a.sz_apply_on::text = 'ITEM'::text THEN a.sz_apply_on_code " +
                            "    WHEN a.sz_apply_on::text = 'GROUP'::text AND g.n0_id IS NOT NULL AND g.dt_deleted IS NULL THEN gd.sz_code " +
                            "    ELSE NULL::character varying " +
                            " END AS itemcode " +
                        " FROM promodef.action a " +
                            " LEFT JOIN promodef.group_def gd ON gd.n0_id::character varying::text = a.sz_apply_on_code::text " +
                            " LEFT JOIN promodef.group_descr g ON gd.n0_id = g.n0_id AND g.dt_deleted IS NULL " +
                            " JOIN promodef.action_limits al ON a.n0_id = al.n0_action_id and al.dt_deleted_when IS NULL" +
					" LEFT JOIN public.tmp_itemrows tmp ON tmp.itemcode = a.sz_apply_on_code " +
					" LEFT JOIN public.tmp_itemrows tmp2 ON tmp2.itemcode = gd.sz_code " +
                        " WHERE a.bl_active = true AND a.dt_deleted_when IS NULL AND a.n0_status_id = "+ws.deviceOptions.n0_pos_promo_level+
					" AND now() >= a.dt_date_start AND now() <= a.dt_date_end" +
                            " AND (a.sz_apply_on::text = ANY (ARRAY['ITEM'::character varying::text, 'GROUP'::character varying::text])) "+
                            " AND (tmp.xactnum = "+ ws.T_Manager.getTransactionNumber() +" OR tmp2.xactnum = "+ ws.T_Manager.getTransactionNumber() + " ) "+
					" AND tmp.bfidelitydiscount IS NOT TRUE " +
					" AND tmp2.bfidelitydiscount IS NOT TRUE " +
                          " GROUP BY ( " +
                           " CASE " +
                              " WHEN a.sz_apply_on::text = 'ITEM'::text THEN a.sz_apply_on_code " +
                                " WHEN a.sz_apply_on::text = 'GROUP'::text AND g.n0_id IS NOT NULL AND g.dt_deleted IS NULL THEN gd.sz_code " +
                                " ELSE NULL::character varying " +
                           " END), a.n0_company_id, a.n0_logo_id, a.n0_store_id, a.n0_id " ;

             MainElvis.logger.info("Contingentate over limit query = " + szQuery);

		// Like the section reads, the result is a JSON array.
		q_result = SendYB.execute(1003, szQuery, ws);

		MainElvis.logger.info("Contingentate over limit result is: " + q_result);

		// No rows or an error both end the method silently.
		if(BaseElvis.isQueryResultOk(q_result) == false) return;

		try {
			olc = BaseElvis.gson.fromJson(q_result, OverLimitContingentate[].class);
		} catch(Exception e) {
			MainElvis.logger.warning("Error deconding data for over limit contingentate");
			return;
		}

		if(olc == null) return;

		// The heading is printed only when neither earlier part printed it.
		if(headerPrinted == false) {
			receipt.printNF("OFFERTE CONTINGENTATE", ws);
			receipt.printNF("------------------------", ws);
		}
                
                // Each entry prints its initiative, the maximum-reached line and the count of
                // matching rows.
                for(OverLimitContingentate tmp : olc) {
                    receipt.printNF(tmp.initiative, ws);
                    receipt.printNF("RAGGIUNTA QUANTIT\u00c0 MASSIMA", ws);
                    receipt.printNF("Valore non scontato " + tmp.howmany, ws);

			receipt.printNF("------------------------", ws);
                }
                
        }

	/**
	 * Returns the value of the first promovar bound to this action id, or 0 when there is none or
	 * the array is null.
	 */
	private int getSoldItemsFromPromovar(int pidContingentata) {
		if(customer.promovars == null) return 0;

		for(int e = 0; e < customer.promovars.length; e++) {
			if(customer.promovars[e].n0_action_id == pidContingentata) {
				return customer.promovars[e].n0_value;
			}
		}
		return 0;
	}

	/**
	 * Stampa il testo dei messaggi riservati alla carta Fidelity
	 */
	private void printFidelityMessages() {
		// Each message is keyed by GUID and holds its lines. Each GUID is printed as its own
		// non-fiscal document, and the service is notified only when the message asks for it.
		HashMap<String, ArrayList<String>> msgs = ws.customerLookup.getDitechMsgs();
		Set<String> kset = msgs.keySet();
		ArrayList<String> array = new ArrayList<String>();
		String GUID;
		DitechMessageNotify dmsgResp; 
		boolean mustNotify = false;

		if(ws.T_Manager.customerArray.size() == 0) {
			Sam_2.logger.info("No Customer card present do not process Ditech Fidelity messages");
			return;
		}

		// Nothing is printed when the map has no keys.
		if(kset == null || kset.size() == 0) {
			Sam_2.logger.info("No Ditech Fidelity messages to process");
			return;
		}

		Sam_2.logger.info("Processing Ditech Fidelity messages...");

		// mustNotify is reset for every GUID, so notification is decided per message.
		for(Iterator<String> it = kset.iterator(); it.hasNext(); ) {
			mustNotify = false;
			GUID = it.next();

			Sam_2.logger.info("Processing Fidelity message with GUID " + GUID);
			array = new ArrayList<String>();
			array = msgs.get(GUID);

			Sam_2.logger.info("Processing Fidelity messages to process " + array.toString());

			// A GUID with no lines opens no document.
			if(array.size() == 0) {
				Sam_2.logger.warning("No Ditech Fidelity messages for GUID " + GUID);
				continue;
			}

			Sam_2.logger.info("Processing Ditech Fidelity message with GUID " + GUID + " array size is " + array.size());
			receipt.startNF(ws);

			for(String s : array) {
				// The barcode value is the last "#"-separated token. Example: "#BCODE#123" gives
				// "123".
				if(s.startsWith("#BCODE#")) {
					String[] tmp = s.split("#");
					Sam_2.logger.fine("Printing barcode: " + tmp[tmp.length - 1]);
					receipt.printBarcode(2, tmp[tmp.length - 1], ws);
				}

				// Notification markers are not printed. Example: "#REQNOTIFY#true" splits into
				// ["", "true"], and Boolean.valueOf accepts "true" in any case; any other text
				// reads as false.
				if(s.startsWith("#REQNOTIFY#")) {
					String[] tmp = s.split("#REQNOTIFY#");
					Sam_2.logger.fine("Printing reqNotify: " + tmp[tmp.length - 1]);

					try {
						boolean tmpBool = Boolean.valueOf(tmp[tmp.length - 1]);
						if(mustNotify == false && tmpBool) mustNotify = true;
					} catch(Exception ex) {
						Sam_2.logger.info("error convert to boolean string " + s + " err:" + ex.getMessage());
					}
					continue;
				}

				receipt.printNF(s, ws);
			}

			// The document is closed before the service is notified, so notification follows
			// printing.
			receipt.endNF(ws);

			Sam_2.logger.info("must notify ditech: " + mustNotify);

			// Notification is sent only when at least one marker in the message was true.
			if(mustNotify) {
				dmsgResp = SamMain.fidClient.onMessagePrinted(GUID);
			} else {
				dmsgResp = null;
			}

			// A missing answer is logged and the next GUID is processed.
			if(dmsgResp == null) {
				if(mustNotify) {
					Sam_2.logger.warning("No answer from DITECH Web Service for message notify");
				} else {
					Sam_2.logger.info("No need to notify DITECH Web Service");
				}

				continue;
			}

			Sam_2.logger.info("Response form Ditech WS is: CODE [" + dmsgResp.CODE + "] MESSAGE: [" + dmsgResp.MESSAGE +"]" );
		}
	}

	/*****************************************
	 * Descrizione dell'articolo dal barcode,
	 * altrimenti il codice stesso
	 *****************************************/
	private String getDescriptionFromBarcode(String item_code) {
		String sqlResult;
		String sql;

		// Picks the active barcode for this company and logo, either store-wide (store 0) or for
		// this store, preferring the latest dt_available_until.
		sql = "SELECT sz_default_descr FROM elvispos.barcode_price_new ";
		sql += " WHERE sz_barcode = '" + String.valueOf(item_code).replace("'", "''") + "'";
		sql += " AND bl_active = true AND n0_company_id = " + ws.Company_id + " AND n0_logo_id = " + ws.Logo_id;
		sql += " AND n0_store_id IN (0, " +  ws.Store_id + ")";
		sql += " ORDER BY dt_available_until DESC LIMIT 1";

		sqlResult = SendYB.execute(1002, sql, ws);
		// When the query fails or finds nothing, the code itself is printed.
		if(BaseElvis.isQueryResultOk(sqlResult)) return sqlResult;

		return item_code;
	}

	/************************************************************************
	 * Promo names are made of tokens separated by "-".
	 * We need just the second token.
	 ************************************************************************/
	private String getCodElFromDescr(String pid) {
		// Returns the second "-" token of the action description. Example: "X-AR12-Y" gives
		// "AR12". A description without a dash is returned whole.
		String actionDescr = ws.pim.hp.getDescr(pid);
		String[] code = actionDescr.split("-");
		if(code != null && code.length > 1) return code[1];
		return actionDescr;
	}

	/**
	 * The key "campaign,initiative" is split, and the campaign counts as active when any action
	 * for that pair ends now or later.
	 */
	private boolean isCampaignExpired(String campaign_initiative) {
		String[] campInit = campaign_initiative.split(",");
		// Example: key "12,34" asks whether an action with campaign 12 and initiative 34 has
		// dt_date_end >= now().
		String query = "SELECT EXISTS(SELECT * from promodef.action where n0_campaign_id = " + campInit[0] + " AND n0_initiative_id = " + campInit[1] + " AND dt_date_end >= now())";
		String sqlResult = SendYB.execute(1002, query, ws);
		if(BaseElvis.isQueryResultOk(sqlResult)) {
			// "t" means active, so not expired. Any other successful result means expired.
			if("t".equalsIgnoreCase(sqlResult)) {
				return false;
			} else {
				return true;
			}
		}
		// A failed query is treated as not expired, so the counter is still printed.
		return false;
	}
}
