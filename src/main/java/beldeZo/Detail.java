/*
 * Builds one detail row as a set of named text values, each described by an entry in a shared
 * table of Field definitions. A static block fills an insertion-ordered map from key to Field
 * once, and each constructor points the inherited flds at that same map before writing values
 * through Field.set. Numbers become dot-decimal strings through BeldeZo.MyLocale, and the static
 * counter nLine gives each new row its line number. Setter methods then fill optional groups: up
 * to 15 discount or surcharge entries, up to 10 other-data references, and references to an order,
 * contract, agreement, goods receipt or delivery note.
 */
package beldeZo;

import zenvifen.BaseElvis;

import java.util.Date;
import java.util.LinkedHashMap;

public class Detail extends Section {
	/**
	 * One map shared by every instance, filled once when the class loads. LinkedHashMap keeps keys
	 * in the order of the puts below, so iterating it walks the fields in that order.
	 */
	static LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();
	
	/**
	 * These code lists are passed as the last Field argument. SC/MG goes to each of the 15
	 * scontoMaggiorazioneDett entries, the four codes go to tipoCessione, and N1 to N7 go to
	 * naturaNonImpDettaglio.
	 */
	final static String [] valuesScontoMaggiorazioneDett = new String[] {"SC", "MG"};
	final static String [] valuesTipoCessione = new String[] {"SC", "PR", "AB", "AC"};
	final static String [] valuesNaturaNonImpDettaglio = new String[] {"N1", "N2", "N3", "N4", "N5", "N6", "N7"};
	/**
	 * Shared by all instances. Each constructor writes its current value and then increments it,
	 * so the first row built reads "0" by Java default. Being public, it can be reset from
	 * outside, for example before building a new set of rows.
	 */
	public static int nLine;
	static {
		// The arguments are the key, a display label, a true/false flag, a type code (A, D, F or N
		// here), two numbers, and an optional code list. Each F entry for a price or amount pairs
		// 4 with a limit of 21 or 15.
		fields.put("numeroOrdine",new Field("Numero Ordine",false,"A",-1,20, null));
		fields.put("dataOrdine",new Field("Data Ordine",false,"D",-1,-1, null));
		fields.put("rigaOrdine",new Field("Riga Ordine",false,"A",-1,20, null));
		fields.put("CIGOrdine",new Field("CIG Ordine",false,"A",-1,15, null));
		fields.put("CUPOrdine",new Field("CUP Ordine",false,"A",-1,15, null));
		
		fields.put("numeroDDT",new Field("Numero DDT",false,"A",-1,20, null));
		// Unlike the other dates, this one is typed A with length 10, so setDDT takes an already
		// formatted string instead of a Date.
		fields.put("dataDDT",new Field("Data DDT",false,"A",-1,10, null));
	
		fields.put("numeroLineaDettaglio",new Field("NumeroLinea dettaglio",false	,"N",-1,4, null));  // Ridondante se numera sequenzialmentee
		fields.put("tipoCessione",new Field("TipoCessione",false	,"A",-1,2, valuesTipoCessione));
		fields.put("codiceTipoArticolo",new Field("CodiceTipoArticolo",false	,"A",-1,35, null));
		fields.put("codiceValoreArticolo",new Field("CodiceValoreArticolo",false	,"A",-1,35, null));

		fields.put("descrizioneBeneServizio", new Field("Descrizione Bene/Servizio (100 ctr)",true,"A",-1,1000, null));
		fields.put("prezzoUnitario", new Field("Prezzo unitario",true,"F",4,21, null));
		fields.put("importoDettaglio", new Field("Importo Dettaglio",true,"F",4,21, null));
		fields.put("quantitaDettaglio", new Field("Quantità Dettaglio",false,"A",4,21, null));
		fields.put("unitaMisura", new Field("Unità Misura",true,"A",-1,10, null));
		fields.put("aliquotaIVA",new Field("Aliquota IVA",true	,"A",4,6, null));
		fields.put("naturaNonImpDettaglio",new Field("Natura non imp dettaglio",false	,"A",-1,2, valuesNaturaNonImpDettaglio));
		
		fields.put("rifInvoicDocNumber",new Field("Rif_Invoic_doc_number",false	,"A",-1,20, null));
		fields.put("rifInvoicDocDate",new Field("Rif_Invoic_doc_date",false	,"D",-1,-1, null));
		fields.put("riferimentoAmministrazione",new Field("RiferimentoAmministrazione",false	,"A",-1,20, null));
	
		fields.put("codiceArticolo", new Field("CodiceArticolo",false,"A",-1,-1, null));
		
		// Fifteen numbered triplets follow: a code, a percentage and an amount. discount()
		// addresses them by the prefix without the number, plus an index.
		fields.put("scontoMaggiorazioneDett1",new Field("ScontoMaggiorazioneDett",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett1", new Field("PercentualeScAddDett",false,"F",-1,6, null));
		fields.put("importoScAddDett1",new Field("ImportoScAddDett",false	,"F",4,15, null));
		
		fields.put("scontoMaggiorazioneDett2",new Field("ScontoMaggiorazioneDett (2)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett2", new Field("PercentualeScAddDett (2)",false,"F",-1,6, null));
		fields.put("importoScAddDett2",new Field("ImportoScAddDett (2)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett3",new Field("ScontoMaggiorazioneDett (3)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett3", new Field("PercentualeScAddDett (3)",false,"F",-1,6, null));
		fields.put("importoScAddDett3",new Field("ImportoScAddDett (3)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett4",new Field("ScontoMaggiorazioneDett (4)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett4", new Field("PercentualeScAddDett (4)",false,"F",-1,6, null));
		fields.put("importoScAddDett4",new Field("ImportoScAddDett (4)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett5",new Field("ScontoMaggiorazioneDett (5)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett5", new Field("PercentualeScAddDett (5)",false,"F",-1,6, null));
		fields.put("importoScAddDett5",new Field("ImportoScAddDett (5)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett6",new Field("ScontoMaggiorazioneDett (6)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett6", new Field("PercentualeScAddDett (6)",false,"F",-1,6, null));
		fields.put("importoScAddDett6",new Field("ImportoScAddDett (6)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett7",new Field("ScontoMaggiorazioneDett (7)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett7", new Field("PercentualeScAddDett (7)",false,"F",-1,6, null));
		fields.put("importoScAddDett7",new Field("ImportoScAddDett (7)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett8",new Field("ScontoMaggiorazioneDett (8)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett8", new Field("PercentualeScAddDett (8)",false,"F",-1,6, null));
		fields.put("importoScAddDett8",new Field("ImportoScAddDett (8)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett9",new Field("ScontoMaggiorazioneDett (9)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett9", new Field("PercentualeScAddDett (9)",false,"F",-1,6, null));
		fields.put("importoScAddDett9",new Field("ImportoScAddDett (9)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett10",new Field("ScontoMaggiorazioneDett (10)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett10", new Field("PercentualeScAddDett (10)",false,"F",-1,6, null));
		fields.put("importoScAddDett10",new Field("ImportoScAddDett (10)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett11",new Field("ScontoMaggiorazioneDett (11)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett11", new Field("PercentualeScAddDett (11)",false,"F",-1,6, null));
		fields.put("importoScAddDett11",new Field("ImportoScAddDett (11)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett12",new Field("ScontoMaggiorazioneDett (12)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett12", new Field("PercentualeScAddDett (12)",false,"F",-1,6, null));
		fields.put("importoScAddDett12",new Field("ImportoScAddDett (12)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett13",new Field("ScontoMaggiorazioneDett (13)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett13", new Field("PercentualeScAddDett (13)",false,"F",-1,6, null));
		fields.put("importoScAddDett13",new Field("ImportoScAddDett (13)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett14",new Field("ScontoMaggiorazioneDett (14)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett14", new Field("PercentualeScAddDett (14)",false,"F",-1,6, null));
		fields.put("importoScAddDett14",new Field("ImportoScAddDett (14)",false	,"F",4,15, null));
		fields.put("scontoMaggiorazioneDett15",new Field("ScontoMaggiorazioneDett (15)",false,"A",2,2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett15", new Field("PercentualeScAddDett (15)",false,"F",-1,6, null));
		fields.put("importoScAddDett15",new Field("ImportoScAddDett (15)",false	,"F",4,15, null));

		// Ten numbered groups of four: type, text, number and date. setRiferimento() fills them
		// through the indexed form of Field.set.
		fields.put("altriTipoDato1", new Field("AltriDatiGestionali: TipoDato (1)",false,"A",-1,10, null));
		fields.put("altriRiferimentoTesto1", new Field("AltriDatiGestionali: RiferimentoTesto (1)",false,"A",-1,60, null));
		fields.put("altriRiferimentoNumero1", new Field("AltriDatiGestionali: RiferimentoNumero (1)",false,"A",-1,21, null));
		fields.put("altriRiferimentoData1", new Field("AltriDatiGestionali: RiferimentoData (1)",false,"D",-1,-1, null));
		fields.put("altriTipoDato2", new Field("AltriDatiGestionali: TipoDato (2)",false,"A",-1,10, null));
		fields.put("altriRiferimentoTesto2", new Field("AltriDatiGestionali: RiferimentoTesto (2)",false,"A",-1,60, null));
		fields.put("altriRiferimentoNumero2", new Field("AltriDatiGestionali: RiferimentoNumero (2)",false,"A",-1,21, null));
		fields.put("altriRiferimentoData2", new Field("AltriDatiGestionali: RiferimentoData (2)",false,"D",-1,-1, null));
		fields.put("altriTipoDato3", new Field("AltriDatiGestionali: TipoDato (3)",false,"A",-1,10, null));
		fields.put("altriRiferimentoTesto3", new Field("AltriDatiGestionali: RiferimentoTesto (3)",false,"A",-1,60, null));
		fields.put("altriRiferimentoNumero3", new Field("AltriDatiGestionali: RiferimentoNumero (3)",false,"A",-1,21, null));
		fields.put("altriRiferimentoData3", new Field("AltriDatiGestionali: RiferimentoData (3)",false,"D",-1,-1, null));
		fields.put("altriTipoDato4", new Field("AltriDatiGestionali: TipoDato (4)",false,"A",-1,10, null));
		fields.put("altriRiferimentoTesto4", new Field("AltriDatiGestionali: RiferimentoTesto (4)",false,"A",-1,60, null));
		fields.put("altriRiferimentoNumero4", new Field("AltriDatiGestionali: RiferimentoNumero (4)",false,"A",-1,21, null));
		fields.put("altriRiferimentoData4", new Field("AltriDatiGestionali: RiferimentoData (4)",false,"D",-1,-1, null));
		fields.put("altriTipoDato5", new Field("AltriDatiGestionali: TipoDato (5)",false,"A",-1,10, null));
		fields.put("altriRiferimentoTesto5", new Field("AltriDatiGestionali: RiferimentoTesto (5)",false,"A",-1,60, null));
		fields.put("altriRiferimentoNumero5", new Field("AltriDatiGestionali: RiferimentoNumero (5)",false,"A",-1,21, null));
		fields.put("altriRiferimentoData5", new Field("AltriDatiGestionali: RiferimentoData (5)",false,"D",-1,-1, null));
		fields.put("altriTipoDato6", new Field("AltriDatiGestionali: TipoDato (6)",false,"A",-1,10, null));
		fields.put("altriRiferimentoTesto6", new Field("AltriDatiGestionali: RiferimentoTesto (6)",false,"A",-1,60, null));
		fields.put("altriRiferimentoNumero6", new Field("AltriDatiGestionali: RiferimentoNumero (6)",false,"A",-1,21, null));
		fields.put("altriRiferimentoData6", new Field("AltriDatiGestionali: RiferimentoData (6)",false,"D",-1,-1, null));
		fields.put("altriTipoDato7", new Field("AltriDatiGestionali: TipoDato (7)",false,"A",-1,10, null));
		fields.put("altriRiferimentoTesto7", new Field("AltriDatiGestionali: RiferimentoTesto (7)",false,"A",-1,60, null));
		fields.put("altriRiferimentoNumero7", new Field("AltriDatiGestionali: RiferimentoNumero (7)",false,"A",-1,21, null));
		fields.put("altriRiferimentoData7", new Field("AltriDatiGestionali: RiferimentoData (7)",false,"D",-1,-1, null));
		fields.put("altriTipoDato8", new Field("AltriDatiGestionali: TipoDato (8)",false,"A",-1,10, null));
		fields.put("altriRiferimentoTesto8", new Field("AltriDatiGestionali: RiferimentoTesto (8)",false,"A",-1,60, null));
		fields.put("altriRiferimentoNumero8", new Field("AltriDatiGestionali: RiferimentoNumero (8)",false,"A",4,21, null));
		fields.put("altriRiferimentoData8", new Field("AltriDatiGestionali: RiferimentoData (8)",false,"D",-1,-1, null));
		fields.put("altriTipoDato9", new Field("AltriDatiGestionali: TipoDato (9)",false,"A",-1,10, null));
		fields.put("altriRiferimentoTesto9", new Field("AltriDatiGestionali: RiferimentoTesto (9)",false,"A",-1,60, null));
		fields.put("altriRiferimentoNumero9", new Field("AltriDatiGestionali: RiferimentoNumero (9)",false,"A",4,21, null));
		fields.put("altriRiferimentoData9", new Field("AltriDatiGestionali: RiferimentoData (9)",false,"D",-1,-1, null));
		fields.put("altriTipoDato10", new Field("AltriDatiGestionali: TipoDato (10)",false,"A",-1,10, null));
		fields.put("altriRiferimentoTesto10", new Field("AltriDatiGestionali: RiferimentoTesto (10)",false,"A",-1,60, null));
		fields.put("altriRiferimentoNumero10", new Field("AltriDatiGestionali: RiferimentoNumero (10)",false,"A",4,21, null));
		fields.put("altriRiferimentoData10", new Field("AltriDatiGestionali: RiferimentoData (10)",false,"D",-1,-1, null));

		// Period dates, beneficiary and PDF file name have no setter here and can only be filled
		// through Field.set by other code.
		fields.put("dataInizioPeriodo", new Field("DataInizioPeriodo",false,"D",-1,-1, null));
		fields.put("dataFinePeriodo", new Field("DataFinePeriodo",false,"D",-1,-1, null));
		
		fields.put("beneficiario", new Field("Beneficiario",false,"A",-1,200, null));
		
		fields.put("nomeFilePdf", new Field("NomeFilePdf",false,"A",-1,60, null));
		
		// The contract, agreement and goods-receipt groups mirror the order group without a line
		// field. Each is filled by its own setter below.
		fields.put("numeroContratto",new Field("Numero Contratto",false,"A",-1,20, null));
		fields.put("dataContratto",new Field("Data Contratto",false,"D",-1,-1, null));
		fields.put("CIGContratto",new Field("CIG Contratto",false,"A",-1,15, null));
		fields.put("CUPContratto",new Field("CUP Contratto",false,"A",-1,15, null));
	
		fields.put("numeroConvenzione",new Field("Numero Convenzione",false,"A",-1,20, null));
		fields.put("dataConvenzione",new Field("Data Convenzione",false,"D",-1,-1, null));
		fields.put("CIGConvenzione",new Field("CIG Convenzione",false,"A",-1,15, null));
		fields.put("CUPConvenzione",new Field("CUP Convenzione",false,"A",-1,15, null));
		
		fields.put("numeroRicezioneMerce",new Field("Numero Ricezione Merce",false,"A",-1,20, null));
		fields.put("dataRicezioneMerce",new Field("Data Ricezione Merce",false,"D",-1,-1, null));
		fields.put("CIGRicezioneMerce",new Field("CIG Ricezione Merce",false,"A",-1,15, null));
		fields.put("CUPRicezioneMerce",new Field("CUP Ricezione Merce",false,"A",-1,15, null));
	}
	
	/**
	 * Short form for a row without an item code. It writes description, unit price, line amount,
	 * VAT rate and line number, then advances the shared counter. With unitPrice 2.5, detailPrice
	 * 10 and vatPerc 22, the values are "2.50000", "10.00000" and "22.00".
	 */
	public Detail(String descr, float unitPrice, float detailPrice, float vatPerc) throws Exception {
		// The map is attached before any Field.set, since every later write looks keys up through
		// flds.
		this.flds = fields;
		Field.set(this, "descrizioneBeneServizio", descr);
		// The pattern gives five decimals, and the replace turns every comma into a dot. A locale
		// that writes 12.5 as "12,50000" therefore yields "12.50000". No grouping flag is used,
		// so no separators are inserted.
		Field.set(this, "prezzoUnitario", String.format(BeldeZo.MyLocale,"%.5f", unitPrice).replace(",","."));
		Field.set(this, "importoDettaglio", String.format(BeldeZo.MyLocale,"%.5f",detailPrice).replace(",","."));
		// The rate uses two decimals rather than five. The same replace keeps the decimal mark a
		// dot.
		Field.set(this, "aliquotaIVA", String.format(BeldeZo.MyLocale,"%.2f", vatPerc).replace(",","."));
		// The counter is read before the increment, so two rows built in a row get consecutive
		// numbers, such as "0" then "1".
		Field.set(this, "numeroLineaDettaglio", ""+nLine);
		nLine++;
		// Written last, after the counter step. setOrdine later overwrites this key with a real
		// line reference.
		Field.set(this,  "rigaOrdine", null);
	}
	
	/**
	 * Long form: same first steps as the short constructor, plus an item code, quantity and unit
	 * of measure.
	 */
	public Detail(String descr, float unitPrice, float detailPrice, float vatPerc, String itemCodeValue, float quantity, String unit) throws Exception {
		this.flds = fields;
		Field.set(this, "descrizioneBeneServizio", descr);
		Field.set(this, "prezzoUnitario", String.format(BeldeZo.MyLocale,"%.5f", unitPrice).replace(",","."));
		Field.set(this, "importoDettaglio", String.format(BeldeZo.MyLocale,"%.5f",detailPrice).replace(",","."));
		Field.set(this, "aliquotaIVA", String.format(BeldeZo.MyLocale,"%.2f", vatPerc).replace(",","."));
		Field.set(this, "numeroLineaDettaglio", ""+nLine);
		nLine++;
		// The code type is fixed to this literal, so the value passed in itemCodeValue is always
		// tagged with it.
		Field.set(this, "codiceTipoArticolo", "CODICE INTERNO");
		Field.set(this, "codiceValoreArticolo", itemCodeValue);
		// Quantity gets five decimals too, so a quantity of 3 is written as "3.00000".
		Field.set(this, "quantitaDettaglio", String.format(BeldeZo.MyLocale, "%.5f", quantity).replace(",","."));
		// A null unit falls back to "pezzo". An empty string is kept as given.
		Field.set(this, "unitaMisura", unit!=null ? unit : "pezzo");
		Field.set(this,  "rigaOrdine", null);
		
	}
	/**
	 * Fills the discount/surcharge slot numbered index, from 1 to 15 as declared in the map.
	 * isMagg picks MG and false picks SC, both codes from the list attached to that key. For
	 * discount(2, 3.5f, false, 0f), the amount reads "3.50000", the code reads "SC", and the
	 * percentage gets the single space.
	 */
	public void discount(int index, float importo, boolean isMagg, float perc) throws Exception {
		Field.set(this, "importoScAddDett",index, String.format(BeldeZo.MyLocale, "%.5f", importo).replace(",","."));
		Field.set(this, "scontoMaggiorazioneDett",index, isMagg ? "MG" : "SC");
		// The test is an exact float comparison. Only a true zero takes the space branch, while
		// any negative or tiny nonzero value is formatted as usual.
		if(perc!=0)
			Field.set(this, "percentualeScAddDett", index, String.format(BeldeZo.MyLocale, "%.5f", perc).replace(",","."));
		else
			Field.set(this, "percentualeScAddDett", index, " ");   // Solo un artifizio per avere <PercentualeScAddDett>
	}
	
	/**
	 * Fills the other-data slot numbered indexRef, from 1 to 10. refText must be non-null, because
	 * its length is read before anything else. refDocument is not written anywhere, and the number
	 * field is always set to an empty string.
	 */
	public void setRiferimento(int indexRef, String refText, String refDocument, String refDate, String otherDataType)  throws Exception {
		Field.set(this, "altriTipoDato", indexRef,otherDataType);
		// Cuts the text to the 60 characters declared for altriRiferimentoTesto. A 75-character
		// text keeps characters 0 to 59, and shorter text passes through unchanged.
		if(refText.length() > 60)
			refText = refText.substring(0,60);
		Field.set(this, "altriRiferimentoTesto", indexRef,refText);
		Field.set(this, "altriRiferimentoNumero", indexRef,"");
		// The date goes in as the caller's string, without passing through Field.dForm.
		Field.set(this, "altriRiferimentoData", indexRef,refDate);
	}
	/**
	 * Writes the order group. A null date becomes an empty string, while the other arguments go to
	 * Field.set as given, null included.
	 */
	void setOrdine( String numero,
			 Date date,
			 String riga,
			 String CIG, 
			 String CUP) throws Exception {
		Field.set(this,  "numeroOrdine", numero);
		if( date!=null)
			Field.set(this,  "dataOrdine", Field.dForm.format(date));
		else
			Field.set(this,  "dataOrdine", "");
		// This replaces the null written by the constructors. CIG and CUP land on the same keys as
		// setCIG and setCUP, so whichever call runs last wins.
		Field.set(this,  "rigaOrdine", riga);
		Field.set(this,  "CIGOrdine", CIG);
		Field.set(this,  "CUPOrdine", CUP);
	}
	/**
	 * Unlike setOrdine, this and the next two setters pass date to Field.dForm.format with no null
	 * check.
	 */
	void setContratto( String numero,
			 Date date,
			 String CIG, 
			 String CUP) throws Exception {
		Field.set(this, "numeroContratto", numero);
		Field.set(this, "dataContratto", Field.dForm.format(date));
		Field.set(this, "CIGContratto", CIG);
		Field.set(this, "CUPContratto", CUP);
	}
	/**
	 * Same shape as setContratto, writing the agreement keys.
	 */
	void setConvenzione( String numero,
			 Date date,
			 String CIG, 
			 String CUP) throws Exception {
		Field.set(this, "numeroConvenzione", numero);
		Field.set(this, "dataConvenzione", Field.dForm.format(date));
		Field.set(this, "CIGConvenzione", CIG);
		Field.set(this, "CUPConvenzione", CUP);
	}
	/**
	 * Same shape as setContratto, writing the goods-receipt keys.
	 */
	void setRicezioneMerce( String numero,
			 Date date,
			 String CIG, 
			 String CUP) throws Exception {
		Field.set(this, "numeroRicezioneMerce", numero);
		Field.set(this, "dataRicezioneMerce", Field.dForm.format(date));
		Field.set(this, "CIGRicezioneMerce", CIG);
		Field.set(this, "CUPRicezioneMerce", CUP);
	}
	
	/**
	 * The date arrives pre-formatted, matching the A-typed dataDDT entry. Null becomes an empty
	 * string, as in setOrdine.
	 */
	void setDDT(String numero, String date) throws Exception {
		Field.set(this,  "numeroDDT", numero);
		if(date!=null)
			Field.set(this,  "dataDDT", date);
		else
			Field.set(this,  "dataDDT", "");
	}
	/**
	 * The key's Field carries the SC, PR, AB, AC list. The value is passed through unchanged here.
	 */
	void setTipoCessione(String s) throws Exception {
		Field.set(this,  "tipoCessione", s);
	}
	/**
	 * Overwrites the rate set by the constructor and adds a nature code from the N1 to N7 list.
	 * Both inputs are logged first. aliquota 0 with natura "N4" writes "0.00" and "N4".
	 */
	void setVat(String natura, float aliquota) throws Exception {
		BaseElvis.logger.info("NAtura Vat Articolo: "+natura+" aliquotavat: "+aliquota);
		Field.set(this, "aliquotaIVA", String.format(BeldeZo.MyLocale, "%.2f", aliquota).replace(",","."));
		Field.set(this, "naturaNonImpDettaglio", natura);
	}
	/**
	 * Writes the order CIG key only. The contract, agreement and goods-receipt CIGs are set only
	 * through their own setters.
	 */
	public void setCIG(String cig) throws Exception {
		Field.set(this, "CIGOrdine", cig);		
	}
	/**
	 * Same as setCIG, but for the order CUP key.
	 */
	public void setCUP(String cup) throws Exception {
		Field.set(this, "CUPOrdine", cup);		
	}
}
