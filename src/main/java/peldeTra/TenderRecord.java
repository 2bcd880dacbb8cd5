/*
 * Describes one payment tender both as a configuration row from the tender table and as a payment
 * line during a sale. The @SerializedName fields mirror table columns, the unannotated fields
 * after them carry per-sale state, and the static strings hold SQL texts that each select a
 * different set of tenders. Every query except query_like filters on :<company> and also accepts
 * rows whose logo or store is null, so those rows apply to all logos or stores. Most list queries
 * embed the tender's currency row as JSON.
 */
package peldeTra;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TenderRecord implements Serializable,Cloneable {

	@SerializedName("n0_id") public int n0_id;
	@SerializedName("n0_tender_no")  public int n0_tender_no;
	@SerializedName("n0_tender_type")  public int n0_tender_type;
	@SerializedName("n0_denom_type")  public int n0_denom_type;
	@SerializedName("n0_company_id")  public int n0_company_id;
	@SerializedName("n0_logo_id")  public int n0_logo_id;
	@SerializedName("n0_store_id")  public int n0_store_id;
	@SerializedName("n0_msg_id")  public int n0_msg_id; 
	@SerializedName("n0_currency_id")  public int n0_currency_id;
	@SerializedName("n2_max_amount")  public int n2_max_amount;
	@SerializedName("n2_max_change")  public int n2_max_change;
	@SerializedName("n0_tender_id_to_log")  public int n0_tender_id_to_log;
	@SerializedName("n0_tender_order")  public int n0_tender_order;
	@SerializedName("bl_apply_rounding")  public boolean bl_apply_rounding;
	@SerializedName("bl_auto_invoice")  public boolean bl_auto_invoice;
	@SerializedName("bl_change_allowed")  public boolean bl_change_allowed;
	@SerializedName("bl_check_drawer")  public boolean bl_check_drawer;
	@SerializedName("bl_force_amount_entry")  public boolean bl_force_amount_entry;
	@SerializedName("bl_input_not_allowed")  public boolean bl_input_not_allowed;
	@SerializedName("bl_is_cash")  public boolean bl_is_cash;
	@SerializedName("bl_loan_allowed")  public boolean bl_loan_allowed;
	@SerializedName("bl_non_mixable")  public boolean bl_non_mixable;
	@SerializedName("bl_open_drawer")  public boolean bl_open_drawer;
	@SerializedName("bl_view_for_declaration")  public boolean bl_view_for_declaration;
	@SerializedName("sz_image")  public String sz_image;
	@SerializedName("sz_eft_card_id")  public String sz_eft_card_id;
	@SerializedName("bl_active")  public boolean bl_active;
	@SerializedName("dt_created")  public String dt_created;
	@SerializedName("dt_updated")  public String dt_updated;
	@SerializedName("sz_default_descr")  public String sz_default_descr; 
	
	/**
	 * queryCashOnly and query_like do not select these n0_rt_* columns, so rows loaded through
	 * them carry nothing here.
	 */
	@SerializedName("n0_rt_payment_id")  public int n0_rt_payment_id; 
	@SerializedName("n0_rt_notpaid_subtype_id")  public int n0_rt_notpaid_subtype_id;  
	@SerializedName("n0_rt_kind_of_sale_id")  public int n0_rt_kind_of_sale_id; 
	
	public int amount;
	public boolean bIsChange = false;
	public boolean bVoided = false;
	public boolean bCreditCard = false;
	/**
	 * Text type name from the tender_type table, filled by the queries' subselect; it is separate
	 * from the numeric n0_tender_type id.
	 */
	public String tender_type;
	public String dt_start_pay;
	public String szCustName;
	public String szAccountNum;
	/**
	 * The queries return a currency column holding the matching public.currency row as one JSON
	 * object, or null when n0_currency_id matches no row.
	 */
	public Currency currency;
	public int numOfTickets;
	public String szCouponCode;
	public int voucherNotUsed;
	public String szAuthCode;
	public int n0_tender_qty; 
	
	
	public TenderRecord() {
	
	}

	/**
	 * Object.clone makes a shallow copy: primitives are duplicated but currency and the Strings
	 * are shared, so changing the copy's Currency also changes the original's. Since the class
	 * implements Cloneable, the declared exception is not thrown here.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Active CASH and CASHMANAGEMENT tenders without an EFT card id, in n0_tender_order.
	 * sz_default_descr is read as stored, so no :<language> token is needed; bl_active and the
	 * n0_rt_* columns are not selected.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String queryCashOnly = 
			"SELECT n0_id, n0_tender_no, n0_denom_type, n0_msg_id, n0_currency_id, n2_max_amount, n2_max_change, n0_tender_id_to_log, " +
					"bl_apply_rounding, bl_auto_invoice, bl_change_allowed, bl_check_drawer, bl_force_amount_entry, bl_input_not_allowed, bl_is_cash, bl_loan_allowed, bl_non_mixable, bl_open_drawer, bl_view_for_declaration, sz_eft_card_id, sz_default_descr, sz_image, " + 
					"(SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
					" (select row_to_json(t) FROM ( " + 
					"   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " + 
					" ) t) as currency" + 
					" FROM tender" +
					" WHERE " + 
					" n0_tender_type IN (SELECT n0_id FROM tender_type WHERE (sz_type = 'CASH' OR sz_type = 'CASHMANAGEMENT')) AND " +
					" bl_active = true AND sz_eft_card_id IS NULL AND " +
					" n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND (n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order"; 
	
	/**
	 * Active CASH, MANEFT and CCARD tenders without an EFT card id. For a nonzero n0_msg_id the
	 * description is the system.msg text for :<language>, and is null if no such message row
	 * exists; with n0_msg_id 0 or null the CASE falls to sz_default_descr.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String queryNegativeTenders = 
			"SELECT n0_id,n0_tender_no,n0_denom_type,n0_msg_id," + 
					"n0_currency_id,n2_max_amount,n2_max_change," + 
					"n0_tender_id_to_log,bl_apply_rounding,bl_auto_invoice," + 
					"bl_change_allowed,bl_check_drawer,bl_force_amount_entry," + 
					"bl_input_not_allowed,bl_is_cash,bl_loan_allowed,bl_non_mixable," + 
					"bl_open_drawer,bl_view_for_declaration,sz_eft_card_id,sz_image,bl_active," + 
					"dt_deleted," + 
					"CASE WHEN n0_msg_id <> NULL OR n0_msg_id <> 0 " + 
					" THEN (SELECT sz_message FROM system.msg WHERE " + 
					" n0_id = n0_msg_id AND n0_language = :<language> ) " + 
					" ELSE sz_default_descr END as sz_default_descr," + 
					"n0_company_id,n0_logo_id," +
					"(SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type," +
					"(select row_to_json(t) FROM ( " + 
					"   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " + 
					" ) t) as currency," +
					"n0_rt_payment_id," +
					"n0_rt_notpaid_subtype_id," +
					"n0_rt_kind_of_sale_id" +
					" FROM tender WHERE bl_active = true AND " + 
					"n0_tender_type IN (SELECT n0_id FROM tender_type WHERE sz_type IN ('CASH','MANEFT','CCARD')) " +
					"AND " +
					"sz_eft_card_id IS NULL AND " +
					" n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND (n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order"; 
	
	/**
	 * Same columns as queryNegativeTenders, but picks CASHMANAGEMENT instead of CASH and takes
	 * sz_default_descr as stored, with no language lookup.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String queryCassaBarSelf = 
			"SELECT n0_id, n0_tender_no, n0_denom_type, n0_msg_id, n0_currency_id, n2_max_amount, n2_max_change, n0_tender_id_to_log, " +
					"bl_apply_rounding, bl_auto_invoice, bl_change_allowed, bl_check_drawer, bl_force_amount_entry, bl_input_not_allowed, bl_is_cash, bl_loan_allowed, bl_non_mixable, bl_open_drawer, bl_view_for_declaration, sz_eft_card_id, sz_default_descr, sz_image, bl_active, dt_deleted, " 
					+ "(SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
					" (select row_to_json(t) FROM ( " + 
					"   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " + 
					" ) t) as currency, " +
					"n0_rt_payment_id, " +
					"n0_rt_notpaid_subtype_id, " +
					"n0_rt_kind_of_sale_id" +
					" FROM tender WHERE " + 
					" n0_tender_type IN (SELECT n0_id FROM tender_type WHERE sz_type IN ('CASHMANAGEMENT', 'CCARD','MANEFT')) AND " +  
					" bl_active = true AND " + 
					"sz_eft_card_id IS NULL AND " +
					" n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND (n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order"; 
	
	/**
	 * Every active tender except EURECART_ORDER_CLOSE, E_PAYMENT and E-COMMERCE types; EFT-card
	 * tenders are included because sz_eft_card_id is not filtered. It also selects the numeric
	 * n0_tender_type and uses the same n0_msg_id description lookup as queryNegativeTenders.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String queryAll = 
			"SELECT n0_id, n0_tender_no, n0_tender_type, n0_denom_type, n0_msg_id, " +
					"n0_currency_id, n2_max_amount, n2_max_change, n0_tender_id_to_log, " +
					"bl_apply_rounding, bl_auto_invoice, bl_change_allowed, bl_check_drawer, " +
					"bl_force_amount_entry, bl_input_not_allowed, bl_is_cash, bl_loan_allowed, " +
					"bl_non_mixable, bl_open_drawer, bl_view_for_declaration, sz_eft_card_id, " +
					"sz_image, bl_active, dt_deleted, " + 
					"CASE WHEN n0_msg_id <> NULL OR n0_msg_id <> 0 " + 
					" THEN (SELECT sz_message FROM system.msg WHERE " + 
					" n0_id = n0_msg_id AND n0_language = :<language> ) " + 
					" ELSE sz_default_descr END as sz_default_descr, " +   
					"n0_company_id, n0_logo_id, " +
					"(SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " + 
					" (select row_to_json(t) FROM ( " + 
					"   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " + 
					" ) t) as currency, " +
					"n0_rt_payment_id, " +
					"n0_rt_notpaid_subtype_id, " +
					"n0_rt_kind_of_sale_id " +
					"FROM tender " + 
					"WHERE " +
					"bl_active = true AND n0_tender_type NOT IN (SELECT n0_id FROM tender_type WHERE sz_type IN ('EURECART_ORDER_CLOSE', 'E_PAYMENT', 'E-COMMERCE')) "
					 +"AND n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) " +
					"AND " + 
							"(n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order"; 
	
	
	/**
	 * Identical to queryAll except that E-COMMERCE tenders stay in the result; keep the shared
	 * column list of both in step.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String queryAllEcommerce = 
			"SELECT n0_id, n0_tender_no, n0_tender_type, n0_denom_type, n0_msg_id, " +
					"n0_currency_id, n2_max_amount, n2_max_change, n0_tender_id_to_log, " +
					"bl_apply_rounding, bl_auto_invoice, bl_change_allowed, bl_check_drawer, " +
					"bl_force_amount_entry, bl_input_not_allowed, bl_is_cash, bl_loan_allowed, " +
					"bl_non_mixable, bl_open_drawer, bl_view_for_declaration, sz_eft_card_id, " +
					"sz_image, bl_active, dt_deleted, " + 
					"CASE WHEN n0_msg_id <> NULL OR n0_msg_id <> 0 " + 
					" THEN (SELECT sz_message FROM system.msg WHERE " + 
					" n0_id = n0_msg_id AND n0_language = :<language> ) " + 
					" ELSE sz_default_descr END as sz_default_descr, " +   
					"n0_company_id, n0_logo_id, " +
					"(SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " + 
					" (select row_to_json(t) FROM ( " + 
					"   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " + 
					" ) t) as currency, " +
					"n0_rt_payment_id, " +
					"n0_rt_notpaid_subtype_id, " +
					"n0_rt_kind_of_sale_id " +
					"FROM tender " + 
					"WHERE " +
					"bl_active = true AND n0_tender_type NOT IN (SELECT n0_id FROM tender_type WHERE sz_type IN ('EURECART_ORDER_CLOSE', 'E_PAYMENT')) AND n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) " +
					"AND " + 
							"(n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order"; 
	
	
	/**
	 * Active EURECART_ORDER_CLOSE and DIGITALCOUPON tenders without an EFT card id, with the
	 * localized description; its EURECART_ORDER_CLOSE rows are the ones queryAll and
	 * queryAllEcommerce drop.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String queryEureCartTender = 
			"SELECT n0_id, n0_tender_no, n0_denom_type, n0_msg_id, n0_currency_id, n2_max_amount, n2_max_change, n0_tender_id_to_log, " +
					"bl_apply_rounding, bl_auto_invoice, bl_change_allowed, bl_check_drawer, bl_force_amount_entry, bl_input_not_allowed, bl_is_cash, bl_loan_allowed, bl_non_mixable, bl_open_drawer, bl_view_for_declaration, sz_eft_card_id, sz_image, " + 
					"CASE WHEN n0_msg_id <> NULL OR n0_msg_id <> 0 " + 
					" THEN (SELECT sz_message FROM system.msg WHERE " + 
					" n0_id = n0_msg_id AND n0_language = :<language> ) " + 
					" ELSE sz_default_descr END as sz_default_descr," + 
					" n0_company_id, n0_logo_id, (SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
					" (select row_to_json(t) FROM ( " + 
					"   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " + 
					" ) t) as currency, " + 
					"n0_rt_payment_id, " +
					"n0_rt_notpaid_subtype_id, " +
					"n0_rt_kind_of_sale_id" +
					" FROM tender WHERE  " + 
					"bl_active = true AND " + 
					"n0_tender_type IN (SELECT n0_id FROM tender_type WHERE sz_type IN('EURECART_ORDER_CLOSE','DIGITALCOUPON')) AND " + 
					"sz_eft_card_id IS NULL AND " +
					" n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) " +
					"AND " + 
							"(n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order";
	
	/**
	 * Only the id of the lowest-id tender with bl_is_cash true and n0_tender_type 1; bl_active is
	 * not checked, so an inactive row can be chosen, and no match gives an empty result.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String queryCashId = 
			"SELECT n0_id FROM tender WHERE n0_company_id = :<company> " +
					"AND (n0_logo_id = :<logo> or n0_logo_id is null) " +
					"AND " + 
							"(n0_store_id = :<store> or n0_store_id is null) AND  bl_is_cash = true AND n0_tender_type = 1 ORDER BY n0_id LIMIT 1"; 
	
	/**
	 * Whole row (SELECT *) of the lowest-id tender with n0_tender_type 27, active or not; no
	 * tender_type or currency subselect is added.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String queryTenderRounding = 
			"SELECT *  FROM tender WHERE  n0_company_id = :<company> " +
					"AND (n0_logo_id = :<logo> or n0_logo_id is null) " +
					"AND " + 
							"(n0_store_id = :<store> or n0_store_id is null) AND  n0_tender_type = 27 ORDER BY n0_id LIMIT 1"; 
	
	/**
	 * One id of a tender with n0_tender_type 24; there is no ORDER BY, so which row comes back
	 * when several match is up to the database.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String querySplitPaymentId = 
			"SELECT n0_id FROM tender WHERE  n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND (n0_store_id = :<store> or n0_store_id is null) AND  n0_tender_type = 24 LIMIT 1";
	
	/**
	 * One active tender by id: the literal TTTT must be replaced with the numeric id before the
	 * text runs. The alias columns start the row with zero amount and both bVoided and bIsChange
	 * cleared.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String queryTender =
			"SELECT n0_id, 0 AS amount, sz_default_descr, n0_tender_type, n0_currency_id, false AS bVoided, n2_max_amount, sz_image," +
					" bl_open_drawer, bl_change_allowed, bl_view_for_declaration, " +
					"n0_tender_id_to_log, sz_eft_card_id, false AS bIsChange, " +
					"bl_input_not_allowed, bl_force_amount_entry, " +
					"(SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
					" (select row_to_json(t) FROM ( " + 
					"   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " + 
					" ) t) as currency, " +
					"n0_rt_payment_id, n0_rt_notpaid_subtype_id, n0_rt_kind_of_sale_id " +
					"FROM tender WHERE bl_active = true AND n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) " +  
					"AND (n0_store_id = :<store> or n0_store_id is null) AND  n0_id = TTTT ORDER BY n0_id LIMIT 1";
	
	/**
	 * Description prefix search: NNNN must be replaced by the prefix, ILIKE matches
	 * case-insensitively, and % or _ in that prefix act as wildcards. Only :<logo> is checked,
	 * with no company, store or bl_active test, and n0_logo_id = value never matches null logos.
	 * tender_type and currency are not returned.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String query_like = new String("SELECT n0_id, 0 AS amount, sz_default_descr, n0_tender_type, FALSE AS bVoided, " +
			"n2_max_amount, sz_image, bl_open_drawer, bl_change_allowed, bl_view_for_declaration, " +
			"n0_tender_id_to_log, sz_eft_card_id, FALSE AS bIsChange,  bl_input_not_allowed, bl_force_amount_entry FROM tender WHERE n0_logo_id = :<logo> " +
			"AND  sz_default_descr ILIKE 'NNNN%'");
	
	/**
	 * The tender whose n0_tender_id_to_log equals :<tendertolog>, at most one row with no ORDER BY
	 * and no bl_active check; the description is sz_default_descr as stored.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String query_get_tender_from_tenderToLog = new String("SELECT n0_id, n0_tender_no, n0_denom_type, n0_msg_id, n0_currency_id, n2_max_amount, " +
			"n2_max_change, n0_tender_id_to_log, bl_apply_rounding, bl_auto_invoice, bl_change_allowed, " +
			"bl_check_drawer, bl_force_amount_entry, bl_input_not_allowed, bl_is_cash, bl_loan_allowed, " +
			"bl_non_mixable, bl_open_drawer, bl_view_for_declaration, sz_eft_card_id, sz_default_descr,  n0_tender_id_to_log, " +
			" (SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
			" (select row_to_json(t) FROM ( " + 
			"   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " + 
			" ) t) as currency, n0_rt_payment_id, n0_rt_notpaid_subtype_id, n0_rt_kind_of_sale_id " + 
			"FROM tender WHERE (n0_logo_id = :<logo> OR n0_logo_id IS NULL) AND  " +
			"(n0_company_id = :<company> ) AND (n0_store_id = :<store> OR n0_store_id IS NULL) AND  " +
			"n0_tender_id_to_log = :<tendertolog>  LIMIT 1 ");
	
}
