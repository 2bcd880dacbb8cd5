/*
 * Plain data holder for one invoice line, filled field by field or through the seven-argument
 * constructor.
 */
package invoice;

public class InvoiceItem {
	public int id;
	
	public String code;
	
	public String description;
	
	public int quantity;
	
	public int netprice;
	/**
	 * Package-private, unlike the other fields, and set only by the constructor here.
	 */
	int QxP;

	public int vat;
	
	public int n0_tax_code;
	
	public int price;
	
	public int discount;
	
	public int tax_code;
	
	public String codetype;
	
	public String unit;
	
	public int n2_orig_price;
	
	public int weight;
	
	public int decimal;
	
	public int n0_uom_code;
	
	public String internal_code;
	
	public String sz_lotto;
	
	public int percoff;
	
	public int allowance;
	
	public int disc_item_total;
	
	public String ddt_number;
	public String ddt_date;
	
	public InvoiceItem(){

	}

	/**
	 * Sets seven fields; id, discount, the tax codes and the rest keep their Java defaults of 0 or
	 * null.
	 */
	public InvoiceItem(String code, String description, int quantity, int netprice, int QxP, int vat, int price){
		this.description = description;
		this.quantity = quantity;
		this.netprice = netprice;
		this.QxP = QxP;
		this.vat = vat;
		this.price = price;
		this.code = code;
	}

	public String getCode(){
		return this.code;
	}
}
