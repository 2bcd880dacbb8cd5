package invoice;

import com.google.gson.annotations.SerializedName;

/**
 * One VAT rate of the invoiced transaction: a row of rdb_log_vat (amounts in cents, percentage in
 * hundredths).
 */
public class InvoiceVat {
	@SerializedName("n0_tax_code") public int n0_tax_code;
	@SerializedName("n3_vat_percentage") public int n3_vat_percentage;
	@SerializedName("n2_sold_amount") public int n2_sold_amount;
	@SerializedName("n2_vat_amount") public int n2_vat_amount;
}
