package receiptPdf;

import com.google.gson.annotations.SerializedName;

/**
 * One VAT rate of the receipt: a row of rdb_log_vat (amounts in cents, percentage in
 * hundredths) with the company/logo whose rate descriptions apply.
 */
public class ReceiptPdfVat {
	@SerializedName("n0_tax_code") public int n0_tax_code;
	@SerializedName("n3_vat_percentage") public int n3_vat_percentage;
	@SerializedName("n2_vat_amount") public int n2_vat_amount;
	@SerializedName("n0_company_logo_id") public int n0_company_logo_id;
}
