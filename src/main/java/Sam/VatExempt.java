/*
 * Queries the VAT rates visible to the logged-in user, lists them in a GUI selection dialog,
 * records the rate the operator picks and reprices sold items to that rate. execute must run first
 * because it fills va. setVatExemption then copies the chosen row's percentage, position and id
 * into the fields that computeVatExemptPrice and the getters read. Percentages are integers in
 * hundredths of a percent, so 2200 means 22%. Prices are integer amounts whose VAT is removed and
 * added back with integer truncation.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.InfoDialog;
import peldeTra.VatTaxRates;

public class VatExempt implements MsgConstants{

	Sam_2 ws;
	/**
	 * Rows of the last successful query, in the order returned; null until execute succeeds, and
	 * indexed directly by setVatExemption.
	 */
	VatTaxRates[] va;
	
	
    /**
     * Chosen rate in hundredths of a percent; -1 means no rate has been chosen, and
     * computeVatExemptPrice then leaves items unchanged.
     */
    private int vatExemptRate = -1;
    /**
     * Position in va of the chosen row, or -1 when none is chosen; getVatExemptDescription returns
     * a single space in that case.
     */
    private int vatIndex = -1;
    private int vatCode = -1;   //CODICE PER PROCESSO FISCALE (radice RT)
    
    
	public int getVatCode() {
		return vatCode;
	}

	public void setVatCode(int vat_code) {
		this.vatCode = vat_code;
	}
	
	
	public VatExempt(Sam_2 sam)
	{
		ws = sam;
	}
    
    //restituisce il codice per processo fiscale: id della tabella vatrates -> vatrates.n0_id
	public int getVatExemptCode(){
    	// Needs a prior setVatExemption, because with vatIndex at -1 or va null this indexing
    	// throws.
    	return va[vatIndex].n0_id;
    }
	
	public int getVatExemptRate(){
		return vatExemptRate;
	}
	/*
	* 
	* Set vatexempt value 
	 */
	public void setVatExemptRate(int rate){
		vatExemptRate = rate;
	}
	public void resetVatIndex()
	{
		vatIndex = -1;
	}
	
	public String getVatExemptDescription(){
		if (vatIndex == -1)
			return (" ");
		else
			return (va[vatIndex].sz_descr.trim());
	}
	
	
	/**
	 * 
	 * Load list of vat exempt 
	 * @param exporter if true only exempt rates are loaded
	 */
	
	public void execute(boolean exporter)
	{
		// Each placeholder in the query text is replaced once, with the user's language, company,
		// logo and store.
		String query = VatTaxRates.query;
		String q_result = null;
		query = query.replaceFirst(":<language>", ws.operatorLogIn.theUser.lang);
		query = query.replaceFirst(":<company>", ""+ ws.operatorLogIn.theUser.company);
		query = query.replaceFirst(":<logo>", ""+ ws.operatorLogIn.theUser.logo);
		query = query.replaceFirst(":<store>", ""+ ws.operatorLogIn.theUser.storeid);
		// When exporting, an extra condition keeps only rows flagged exempt; otherwise the
		// placeholder is simply removed.
		if (exporter)
			query = query.replaceFirst(":<exporter>", " AND  bl_vatrates_exempt = true");
		else
			query = query.replaceFirst(":<exporter>", "");
		BaseElvis.logger.info("Executing: " + query);
		q_result = SendYB.execute(1003, query, ws);
		BaseElvis.logger.info("Result is: " + q_result);
		// controllare se riuscita
		if (!BaseElvis.isQueryResultOk(q_result))
		{
			// On a failed query the operator gets an info dialog and va keeps whatever it held
			// before.
			new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0, new InfoDialog("Definizione classi IVA", "default.png", "Classi IVA non definite", "Funzione non possibile","", "OK", "INFO_DIALOG_CLOSE"), ws);
			return;
		}
		ws.gS.prompt(2, 0,"vatex", "SELECT", "Vendita IVA agevolata", " ",  "NONE",false, false, null, ws);
		va = BaseElvis.gson.fromJson(q_result, VatTaxRates[].class);
		// Row index 0 is a header carrying the dialog title and the two column captions; columns 3
		// to 5 are marked EMPTY.
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("index", 0), new ParmVal("Title", ws.lh.getMsg(50251, 0)), new ParmVal("Label", "")
				, new ParmVal("label1", "|") , new ParmVal("data1", ws.lh.getMsg(50252, 0)), new ParmVal("label2", "|") , new ParmVal("data2", ws.lh.getMsg(50216, 0))
				, new ParmVal("label3", "EMPTY") , new ParmVal("data3", "0"), new ParmVal("label4", "EMPTY") , new ParmVal("data4", "0"), new ParmVal("label5", "EMPTY") , new ParmVal("data5", "0"));
		ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
		for (int e=0; e<va.length;e++)
		{
		    if (va[e] != null)
		    {
				// Rate rows are numbered from 1, so va[e] is shown as row e+1; a null entry is
				// skipped and leaves a gap in the numbering.
				parm = ws.jsonFactory.BuildParms(new ParmVal("index", e + 1) 
						, new ParmVal("label1", "|") , new ParmVal("data1", ""+ws.formatCurrency.getFormatted(va[e].n3_vat_percentage) + "%")
						, new ParmVal("label2", "|") , new ParmVal("data2", va[e].sz_descr)
						, new ParmVal("label3", "EMPTY") , new ParmVal("data3", "0")
						, new ParmVal("label4", "EMPTY") , new ParmVal("data4", "0")
						, new ParmVal("label5", "EMPTY") , new ParmVal("data5", "0"));
				ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
		    }
		}
	}
	/**
	 * Applies the row at va[index]: it closes the dialog and stores the row's percentage, position
	 * and id. It copies the id onto the first customer entry when one exists, and shows the
	 * customer line with the rate description appended.
	 */
	public void setVatExemption(int index)
	{
		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
		BaseElvis.logger.info("va[index].n3_vat_percentage " + va[index].n3_vat_percentage 
				+ "va[index].sz_descr " +  va[index].sz_descr);
		vatExemptRate = va[index].n3_vat_percentage;
		BaseElvis.logger.info("vatExemptRate " + vatExemptRate);
		vatIndex = index; 
		BaseElvis.logger.info("vatIndex " + vatIndex);
		BaseElvis.logger.info("n0_tax_code " + va[vatIndex].n0_tax_code);
		//VAT CODE PER N_RT
		setVatCode(va[vatIndex].n0_id);
		//SET VAT ID FOR CUSTOM IF EXIST
		if (ws.custArray[0] != null)
			ws.custArray[0].n0_custom_vat_id = va[index].n0_id;
		String custDetails = ws.T_Manager.getCustomerDetails();
		String szMsg;
		if (custDetails != null)
			szMsg = custDetails + " - " +  va[vatIndex].sz_descr.trim();
		else
			szMsg = va[vatIndex].sz_descr;
		ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal("Val", szMsg)), null, null, 0, ws);
	}      
    
    /**
     * Compute new vendor VAT price.
     * @param soldItm
     * @return
     */
    public Plu computeVatExemptPrice(Plu soldItm) 
    {
        Plu locPlu = new Plu();
        // The item's current rate is held as text in hundredths of a percent and is compared with
        // the chosen rate below.
        int origVat = Integer.parseInt(soldItm.vat);
        // locPlu becomes the same object that was passed in, so the caller's item is changed in
        // place and also returned.
        locPlu = soldItm;
        BaseElvis.logger.info("[VATExemption] VATExemptRate : " + vatExemptRate 
                + " - OrigVAT: " + origVat);
        // Repricing happens only when a rate has been chosen and it is lower than the item's rate.
        // For example, an item at 2200 with a chosen rate of 1000 goes from price 1220 to net
        // 1000, then to gross 1100. A forced price keeps its amount and only gets the new rate and
        // code.
        if (vatExemptRate != -1 && vatExemptRate < origVat){ 
        	if (!((Plu)locPlu).isForcedPrice()) {
        		((Plu)locPlu).price = getNetPrice(((Plu)locPlu).price, origVat);
        		((Plu)locPlu).origprice = getNetPrice(Integer.parseInt(((Plu)locPlu).origprice), origVat)+"";
        	}
            ((Plu)locPlu).vat = vatExemptRate + "";
            //EXPORT OR VAT EXEMPT CUST.
            if (ws.T_Manager.isExporter() || ws.T_Manager.isExemptCust())
            	((Plu)locPlu).vatcode = getVatCode();
            else
            	((Plu)locPlu).vatcode =  getVatExemptCode();
            // A zero rate leaves the net price as the final price.
            if (vatExemptRate > 0 && !((Plu)locPlu).isForcedPrice())
            {
            	((Plu)locPlu).price = getGrossPrice(((Plu)locPlu).price,vatExemptRate);
            	((Plu)locPlu).origprice = getGrossPrice(Integer.parseInt(((Plu)locPlu).origprice),vatExemptRate)+"";
            }
        }
        return locPlu;
    }
    
    //Removes the VAT included in a gross amount (vatPerc in hundredths of a percent).
    public int getNetPrice(int amount, int vatPerc){
    	float fGross = amount;
    	float fvatPerc = (float)vatPerc;
    	fvatPerc = fvatPerc/100;
    	float fvat = (int)(fGross*fvatPerc);
    	// Dividing by 100 plus the percentage takes the VAT out of a gross amount. For 1220 at
    	// 2200: 1220*22=26840, 26840/122=220, so 1000 is returned. Both casts truncate toward
    	// zero.
    	int vatAmt = (int)(fvat/(100+(fvatPerc)));
    	BaseElvis.logger.info("Gross Price = " + amount + " vat amount = " + vatAmt);
    	return amount-vatAmt;
    }
    
    private int getGrossPrice(int amount, int vat){
    	// Integer division drops any fraction of a percent, so 2200 gives 22 and 1050 gives 10.
    	// For example, 1000 at 2200 returns 1000+220=1220.
    	int intVat = vat/100;
    	BaseElvis.logger.info("Net Price = " + amount + " new vat amount = " + vat);
    	int toReturn = amount + (int)(amount*intVat/100);
    	return toReturn;
    }
    
    
}
