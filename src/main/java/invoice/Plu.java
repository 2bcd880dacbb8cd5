/*
 * Data holder for one sale item, made of public fields with defaults and an empty constructor;
 * Gson can fill it from JSON, with the key n0_label_type mapped to itemType.
 */
package invoice;

import com.google.gson.annotations.SerializedName;

import zenvifen.WeightRefDetails;

public class Plu {
	public String code;
	public String descr; // description
	public String dept; // department
	public String vat; //vat code
	public String origprice; //original price
	public String internalcode;
	public boolean notrefundable;
	public String dt_discountable_from;
	public boolean bl_deny_rewards;
	public boolean bl_supervisor_sale_only;
	public String sz_multipack_barcode;
	public int price; // price
	/**
	 * Defaults to one unit unless a source sets it.
	 */
	public int qty=1; // qty
	public int discount; // discount
	public int n0reasonCode;
	public int vatcode; //vat code index
	/**
	 * Gson reads and writes this field under the JSON key n0_label_type, so renaming the Java
	 * field does not change parsing.
	 */
	@SerializedName("n0_label_type")
	public int itemType;
	public boolean voided=false;
	public boolean refund=false;
	public boolean pricereq;
	public boolean weightflg;
	public boolean discountable;
	public boolean ticket_payable;
	public boolean bl_celiac;
	public boolean bl_combo_item;
	public boolean bl_deductible;
	public boolean bl_anti_theft; // if the product has a tag that we have to deactivate when selling it out
	public boolean bl_check_age;
	public boolean exclude_bolloni;
	public int weight=0;
	
	public String codeToLog; // code being read and logged
	
	
	public int notFound=0;
	public int n0TenderId=0; // tender id of the item selected for a tender
	public String szTenderAction=""; // action for tender
	public boolean isRecharge=false;
	public String rechargeID="";
	public int storeid=0;
	public boolean blChecked=false;
	public int n0Kitchen=0;
	public int n0_pack_size; // cartoon
	public int n0_unit_type;
	public int n0_tare;
	public int n0_tolerance_plus;
	public int n0_tolerance_minus;
	public boolean bl_skip_weight;
	public boolean bl_sell_by_qty;
	public boolean bl_online_item = false;
	public boolean bl_scanner_scale_chk;
	public int points = 0;
	public int campaign=0;
	public int initiative=0;
	public int contribution=0;
	public String giftItemAction = "";	
	public String szVariantText = "";
	public String sz_menu_code;
	public int n0_category_id;
	public String sz_linked_barcode = "";
	public WeightRefDetails[] weightReferences=null;
	/**
	 * Boxed Booleans, so unlike the boolean fields they can be set to null.
	 */
	public Boolean soldBySupervisor = false; 
	public Boolean isOnScale = false;
	public int  itemidforreturn=0;
	public boolean printed=false;
	public boolean  bl_department;
	public  int percoff;
	private Long saleStartAt;
	public Long saleTime;
	public  int saleWeight;
	public  boolean bl_has_linked_promo;
	public int itemRowsAlreadyPrinted = 0;
	/**
	 * A text amount that uses a comma as decimal separator.
	 */
	public String szTempDiscount="0,00";
	public int n0_decimals=0;
	public String sz_unit="";
	public String sz_unit_descr="";
	public int n3_orig_weight=0;
	public boolean celiachia;
	public int comboItemInd = 0;
	public int comboItemPrice = 0;
	public int comboDiscount = 0;
	public int returneditemid;
	
	
	
	/**
	 * Gson uses this no-arg constructor when present, so the field defaults above apply to any key
	 * missing from the JSON.
	 */
	public Plu(){
	}

	

}
