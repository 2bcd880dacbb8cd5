package zenvifen;

import com.google.gson.annotations.SerializedName;

import Obtevan.DeliveryInfo;
import Obtevan.LoyaltyPromoVars;

/**
 * A customer: one row of customers.main_customer with the lists the lookups nest in it as JSON
 * (addresses, contacts, loyalty cards, counters, promo variables, clusters) and the columns they
 * add by alias (country, code_int, date_int, def_days, force_month_end, sz_desc_payment_mod,
 * sz_vat_descr, sz_provincia). detail, deliveryInfo and _vatRegimeId are set by SAM.
 */
public class Customer {
	@SerializedName("n0_id") public int n0_id;
	@SerializedName("n0_customer_type_id") public int n0_customer_type_id;
	@SerializedName("sz_company_name") public String sz_company_name;
	@SerializedName("sz_first_name") public String sz_first_name;
	@SerializedName("sz_middle_name") public String sz_middle_name;
	@SerializedName("sz_last_name") public String sz_last_name;
	@SerializedName("sz_sex") public char sz_sex;
	@SerializedName("dt_birthday") public String dt_birthday;
	@SerializedName("sz_vat_number") public String sz_vat_number;
	@SerializedName("sz_tax_code") public String sz_tax_code;
	@SerializedName("sz_country_code") public String sz_country_code;
	@SerializedName("sz_nature") public String sz_nature;
	@SerializedName("sz_sdi_code") public String sz_sdi_code;
	@SerializedName("sz_cuu_code") public String sz_cuu_code;
	@SerializedName("sz_cup_code") public String sz_cup_code;
	@SerializedName("sz_cig_code") public String sz_cig_code;
	@SerializedName("sz_pec") public String sz_pec;
	@SerializedName("sz_ade_payment_code") public String sz_ade_payment_code;
	@SerializedName("sz_vat_chargeability") public String sz_vat_chargeability;
	@SerializedName("n0_custom_vat_id") public int n0_custom_vat_id;
	@SerializedName("bl_is_pa") public boolean bl_is_pa;
	@SerializedName("bl_is_vat_group") public boolean bl_is_vat_group;
	@SerializedName("bl_exporter") public boolean bl_exporter;
	@SerializedName("bl_print_iban") public boolean bl_print_iban;
	@SerializedName("bl_active") public boolean bl_active;
	@SerializedName("bl_master") public boolean bl_master;

	@SerializedName("country") public String country;
	@SerializedName("sz_provincia") public String sz_provincia;
	@SerializedName("sz_vat_descr") public String sz_vat_descr;
	@SerializedName("sz_desc_payment_mod") public String sz_desc_payment_mod;
	@SerializedName("code_int") public String code_int;
	@SerializedName("date_int") public String date_int;
	@SerializedName("def_days") public String def_days;
	@SerializedName("force_month_end") public boolean force_month_end;

	@SerializedName("addresses") public Addresses[] addresses;
	@SerializedName("contacts") public Contact[] contacts;
	@SerializedName("loyalty") public Loyalty[] loyalty;
	@SerializedName("counters") public LoyaltyCounters[] counters;
	@SerializedName("promovars") public LoyaltyPromoVars[] promovars;
	@SerializedName("clusters") public Cluster[] clusters;

	public DeliveryInfo deliveryInfo;
	public String detail;
	public int _vatRegimeId;

	/** Split payment ("scissione dei pagamenti") is VAT chargeability "S". */
	public boolean isSplitPaymentCustomer() {
		return "S".equalsIgnoreCase(sz_vat_chargeability);
	}

	/** Sum of the credit limits of the counters (0 without counters). */
	public int getSystemCampaignCreditLimit(LoyaltyCounters[] c) {
		int sum = 0;
		if (c != null)
			for (LoyaltyCounters lc : c)
				sum += lc.n0_credit_limit;
		return sum;
	}

	/** Sum of the credit used on the counters (0 without counters). */
	public int getSystemCampaignCreditBalance(LoyaltyCounters[] c) {
		int sum = 0;
		if (c != null)
			for (LoyaltyCounters lc : c)
				sum += lc.n0_credit_balance;
		return sum;
	}

	/** Points available on the counters usable for payments. */
	public int getAvailablePoints() {
		int sum = 0;
		if (counters != null)
			for (LoyaltyCounters lc : counters)
				if (lc.useforpayments)
					sum += lc.available();
		return sum;
	}

	/** Points available for a payment, less the points booked in this transaction. */
	public int getAvailablePts4Payment(int tempBookedPoints) {
		return getAvailablePoints() - tempBookedPoints;
	}

	/** Points available on the counters of a collection, less the points booked in this transaction. */
	public int getAvailablePoints(int tempBookedPoints, int collectionId) {
		int sum = 0;
		if (counters != null)
			for (LoyaltyCounters lc : counters)
				if (lc.collectionid == collectionId)
					sum += lc.available();
		return sum - tempBookedPoints;
	}
}
