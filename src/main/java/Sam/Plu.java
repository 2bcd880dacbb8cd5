/*
 * Holds one sale line of a transaction as a mutable, serializable record of public fields, with
 * prices in cents and weights in grams. Per-sale overrides live in a separate PluSaleAttributes
 * object. The accessor methods read its fields inside try blocks, so a failure yields a default
 * value (-1, null or false) instead of an exception. The display helpers turn the cent and gram
 * values into euro text and prefer origprice over price. startSale and endSale must run in that
 * order to fill saleTime, which asSlimPlu copies along with a subset of the other fields.
 */
package Sam;

import com.google.gson.annotations.SerializedName;

import zenvifen.WeightRefDetails;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;
import zenvifen.ditech.models.PrenotazioneLineItemAddResult;
import zenvifen.models.SlimPlu;

import java.io.Serializable;

public class Plu implements Serializable, Cloneable{
    public String code;
    public String dept;
    public String descr;
    public String vat;

	// origprice e' il prezzo originale, price e' il prezzo di vendita
    public String origprice;
    public String internalcode;
    public int price;
    public int qty = 1;
    public int discount;
    public int n0reasonCode;// reason code per manual discount
    public int vatcode;
	public String rechargeID = "";
	public String sz_linked_barcode = "";
	public String sz_menu_code;
	public String giftItemAction = "";
	public String szVariantText = "";
	public String szTenderAction = "";
	public String dt_discountable_from;
    public String sz_multipack_barcode; // Barcode di un eventuale multipack associato

	public int n0_category_id;
	public int returneditemid;// id di riferimento per i resi
    public int n0Kitchen;
	public int campaign;
	public int initiative;
	public int contribution;
	public int storeid;
	public int n0_unit_type;
    public int n0_tare;


	// Online Item
	public boolean bl_online_item = false;

	/**
	 * Gson reads and writes this field under the JSON key n0_label_type, not under the Java name.
	 */
	@SerializedName("n0_label_type")
	public int itemType;
	public int n0TenderId;
	public int weight;
	public int notFound;
	public int points;
    public boolean notrefundable;
	public boolean voided;
    public boolean bl_deny_rewards;
	public boolean refund;
	public boolean isRecharge;
	public boolean pricereq;
	public boolean weightflg;
    public boolean discountable;
    public boolean ticket_payable;
	public boolean bl_celiac;
	public boolean bl_combo_item;
	public boolean bl_deductible;
	public boolean bl_anti_theft;
	public boolean bl_check_age;
	public boolean bl_supervisor_sale_only;

	public int n0_pack_size;

	public int n0_tolerance_minus;
	public int n0_tolerance_plus;
	public boolean bl_skip_weight;
	public boolean bl_sell_by_qty;

	public boolean celiachia;
	public boolean exclude_bolloni;
	public boolean bl_scanner_scale_chk;

	public Boolean soldBySupervisor = false;
	public Boolean isOnScale = false;

	//itemidforreturn serve per lo scontrino di reso
	public int itemidforreturn;
    public boolean printed ;
	public boolean blChecked;
	public boolean bl_department;
	public int percoff;

	public boolean bl_has_linked_promo;

	/**
	 * Set only by startSale; endSale subtracts it, so startSale must be called first.
	 */
	private Long saleStartAt;
	public Long saleTime;
	public int saleWeight;

    public int itemRowsAlreadyPrinted = 0; // riga dello scontrino di partenza

	public String szTempDiscount = "0,00";
    public int n0_decimals = 0;

	public String sz_unit = "";
	public String sz_unit_descr = "";
	public int n3_orig_weight = 0;

	public int comboItemInd = 0;
	public int comboItemPrice = 0;
	public int comboDiscount = 0;

	public String codeToLog;

	/**
	 * Object.clone makes a shallow copy, so the clone shares _attributes, weightReferences and the
	 * other object fields with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public PrenotazioneLineItemAddResult prenotazioneLineItemAddResult;
	public DitechDigitalCouponCheckAnswer ditechCouponAnswer = null;

	/**
	 * Every accessor below reads this object inside a try block, so if it is replaced by null they
	 * return their defaults instead of throwing.
	 */
	public PluSaleAttributes _attributes = new PluSaleAttributes();

	public boolean hasAttribute(String _name) {
		boolean _result = false;
		try {
			_result = _attributes.hasAttribute(_name);
		}
		catch(Exception e) {
			_result = false;
		}
		return _result;
	}

	public int getIntAttribute(String _name) {
		int _result = -1;

		try {
			_result = _attributes.getIntAttribute(_name);
		}
		catch(Exception e) {
			_result = -1;
		}
		return _result;
	}

	public String getStringAttribute(String _name) {
		String _result = null;

		try {
			_result = _attributes.getStringAttribute(_name);
		}
		catch(Exception e) {
			_result = null;
		}
		return _result;
	}

	/**
	 * Returns -1 when no price is forced, because that is the default in PluSaleAttributes.
	 */
	public int getForcedPrice() {
		int _result = -1;

		try {
			_result = _attributes.forcedPrice;
		}
		catch(Exception e) {
		}
		return _result;
	}

    public boolean isScannedItem() {
		boolean _result = false;

		try {
			_result = _attributes.scannedItem;
		}
		catch(Exception e) {
		}
		return _result;
	}




	/**
	 * Only a positive value counts as forced, so a forced price of 0 reads as not forced.
	 */
	public boolean isForcedPrice() {
		boolean _result = false;
		try {
			if( _attributes.forcedPrice > 0 ) {
				_result = true;
			}
		}
		catch(Exception e) {
			_result = false;
		}
		return _result;
	}

	public boolean isForceNotDiscountable() {
		boolean _result = false;
		try {
			_result = _attributes.forceNotDiscountable;
		}
		catch(Exception e) {
			_result = false;
		}
		return _result;
	}

	public boolean isForceDenyRewards() {
		boolean _result = false;
		try {
			_result = _attributes.forceDenyRewards;
		}
		catch(Exception e) {
			_result = false;
		}
		return _result;
	}

	/**
	 * Falls back to 9999999, the same default that PluSaleAttributes uses for resumePrice.
	 */
	public int getResumePrice() {
		int _result = 9999999;

		try {
			_result = _attributes.resumePrice;
		}
		catch(Exception e) {
		}
		return _result;
	}

	public boolean isResumePrice() {
		boolean _result = false;
		try {
			if( _attributes.resumePrice > 0 ) {
				_result = true;
			}
		}
		catch(Exception e) {
			_result = false;
		}
		return _result;
	}


	public String getForcedDescription() {
		String _result = null;

		try {
			_result = _attributes.forcedDescription;
		}
		catch(Exception e) {
			_result = null;
		}
		return _result;
	}



	/**
	 * Both null and an empty string count as no forced description.
	 */
	public boolean isForcedDescription() {
		boolean _result = false;
		try {
			if( _attributes.forcedDescription != null && _attributes.forcedDescription.length() > 0 ) {
				_result = true;
			}
		}
		catch(Exception e) {
			_result = false;
		}
		return _result;
	}

	public int getForcedDeptId() {
		int _result = -1;

		try {
			_result = _attributes.forcedDeptId;
		}
		catch(Exception e) {
			_result = -1;
		}
		return _result;
	}

	public boolean isForcedDeptId() {
		boolean _result = false;
		try {
			if( _attributes.forcedDeptId > 0 ) {
				_result = true;
			}
		}
		catch(Exception e) {
			_result = false;
		}
		return _result;
	}

	public int getForcedVatId() {
		int _result = -1;

		try {
			_result = _attributes.forcedVatId;
		}
		catch(Exception e) {
			_result = -1;
		}
		return _result;
	}

	public boolean isForcedVatId() {
		boolean _result = false;
		try {
			if( _attributes.forcedVatId > 0 ) {
				_result = true;
			}
		}
		catch(Exception e) {
			_result = false;
		}
		return _result;
	}

	public boolean isOnlineItem(){
		return this.bl_online_item;
	}


	// -- [WEIGHT REFERENCING]
    public WeightRefDetails [] weightReferences = null;

    /**
     * Looks only at the first three slots: it is false when the array is null or when all three of
     * them are null.
     */
    public Boolean hasWeightReferences() {
    	if(weightReferences == null) {
    		return false;
    	}
    	if((weightReferences[0] == null) &&	(weightReferences[1] == null) && (weightReferences[2] == null)) {
    		return false;
    	}
    	return true;
	}
    // --


	@SuppressWarnings({ "deprecation", "unused" })
	public void startSale() {
		saleStartAt = System.currentTimeMillis();
	}

	@SuppressWarnings({ "deprecation", "unused" })
	public void endSale() {
		// Elapsed milliseconds since startSale, copied into SlimPlu by asSlimPlu.
		saleTime = System.currentTimeMillis() - saleStartAt;
	}

	// Ritorna Descrizione col prezzo tra parentesi
	public String descriptionWithPrice() {

		// Codes starting with "2" and itemType 0 get the label and per-kilo format; every other
		// item gets the price in parentheses, for example origprice "250" gives descr followed by
		// 2.50 € in the default locale's number format.
		if(code.startsWith("2") && itemType == 0){
			return descr + formattedLabelAndKiloPrice("EUR");
		} else {
			return descr + " (" + formattedPrice("EUR") + ")";
		}
	}

	// Serve per mostrare nella descrizione l'etichetta con i dati
	public String formattedLabelAndKiloPrice(String currency) {
		String currencyTxt = "";
		switch (currency) {
			case "EUR":
				currencyTxt =  "€";
				break;
		}

		if (!(this.weight == 0)){	// Questo è l'articolo Pesato/transato e contiene l'etichetta
			return String.format(" %,.2f %s <BR>(%,.2f %s/kg) %,.3f kg", Float.parseFloat(price+"")/100, currencyTxt, Float.parseFloat(origprice)/100, currencyTxt,Float.parseFloat(weight+"")/1000);
		} else {
			return String.format(" %,.2f %s (%,.2f %s/kg)", Float.parseFloat(price+"")/100, currencyTxt, Float.parseFloat(origprice)/100, currencyTxt);
		}
	}

	/**
	 * Any parse failure of origprice, including null, drops to the int price field.
	 */
	public String formattedPrice(String currency) {
		String currencyTxt = "";
		switch (currency) {
			case "EUR":
				currencyTxt =  "€";
				break;
		}
		try {
			return String.format("%,.2f", Float.parseFloat(origprice)/100) + " " + currencyTxt;
		} catch (Exception e){
			return String.format("%,.2f", Float.parseFloat(price + "")/100) + " " + currencyTxt;
		}
	}

	// Prezzo originale, oppure price se origprice non e' un intero
	public int getPrice(){
		try{
			return (int) Integer.parseInt(origprice);
		}catch(Exception e){
			return price;
		}
	}

	/**
	 * Copies only the listed fields by reference; attributes, weight references and flags are not
	 * carried over.
	 */
	public SlimPlu asSlimPlu() {
		SlimPlu plu = new SlimPlu();
		plu.code = code;
		plu.description = descr;
		plu.originalPrice = origprice;
		plu.price = price;
		plu.quantity = qty;
		plu.discount = discount;
		plu.voided = voided;
		plu.soldBySupervisor = soldBySupervisor;
		plu.isOnScale = isOnScale;
		plu.saleTime = saleTime;
		plu.saleWeight = saleWeight;

		return plu;
	}

}
