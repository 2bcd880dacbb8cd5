/*
 * Builds semicolon-separated text lines from a Header, Detail and Footer: getTitles produces the
 * column title line and getFields produces one line of values. Both methods list the same keys in
 * the same order, and each key is read from the same one of the three objects in both, so the nth
 * title lines up with the nth value. A key added, removed or moved in one list must be changed in
 * the other at the same position, or every later column shifts. Each method puts its strings in an
 * array, logs the array length through BaseElvis.logger and joins the entries with ";" plus a
 * trailing newline. An exception inside either try block is logged and the method returns null.
 */
package beldeZo;

import zenvifen.BaseElvis;

import java.util.ArrayList;

/**
 * The class has no fields and only static methods, so nothing is carried from one call to the
 * next; the title line and the value lines can be built in any order, and it is up to the caller
 * to put the title line first.
 */
public class GetFields {
	/**
	 * Builds one value line by calling get_fe on the Header h, the Footer f and the single Detail
	 * d, each with a key for one column. Header and footer keys fill many of the columns, so two
	 * calls with the same h and f but different details give lines that differ only in the columns
	 * read from d. Returns the joined line, or null if anything in the try block throws.
	 */
	public static String getFields(Header h, Detail d, Footer f) {
		// aa starts as null and is set only after the join succeeds, so a null return is the only
		// sign of failure; the exception itself is logged, not rethrown, and the caller must check
		// for null before writing the line.
		String aa=null;
		// The try covers both building the array and joining it, so a null h, d or f, or an
		// exception from any get_fe call, is caught below and leaves aa null.
		try {
			// Array order is column order and must match the array in getTitles entry for entry.
			// Java evaluates an array initializer left to right, so the get_fe calls run in the
			// listed order and stop at the first one that throws. Numbered keys come in fixed-size
			// groups: five castellettoIVA groups of six keys, fifteen detail discount triples, ten
			// altri groups of four, and fifteen footer discount triples. dataScadenzaPagamento1
			// sits with the first payment keys, but dates 2 to 7 come together after the causale
			// keys, apart from their condizioni, modalita and importo keys.
			String[] ss = { 
					h.get_fe("destinatario"),h.get_fe("codiceUfficioPA"),h.get_fe("idPaeseForn"),h.get_fe("idCodiceIVAForn"),
					h.get_fe("CodiceFiscaleForn"),h.get_fe("denominazioneForn"),h.get_fe("regimeFiscaleForn"),h.get_fe("indirizzoForn"),
					h.get_fe("CAPForn"),h.get_fe("comuneForn"),h.get_fe("provinciaForn"),h.get_fe("EmailForn"),
					h.get_fe("nazioneForn"),h.get_fe("ufficioREAForn"),h.get_fe("numeroREAForn"),h.get_fe("capitaleSocForn"),
					
					h.get_fe("codiceFiscaleCliente"),h.get_fe("idPaeseCliente"),h.get_fe("idCodiceIVACliente"),h.get_fe("denominazioneCliente"),
					h.get_fe("nome"),h.get_fe("cognome"),h.get_fe("indirizzoCliente"),h.get_fe("CAPCliente"),
					h.get_fe("comuneCliente"),h.get_fe("provinciaCliente"),h.get_fe("nazioneCliente"),
					
					h.get_fe("tipoDocumento"),h.get_fe("numeroDocumento"),h.get_fe("dataDocumento"),h.get_fe("divisa"),h.get_fe("numeroBollo"),h.get_fe("importoBollo"),
					h.get_fe("versione"),h.get_fe("formatoTrasmissione"),

					h.get_fe("PECDestinatario"),
					h.get_fe("cessionarioIndirizzo"),h.get_fe("cessionarioCAP"),h.get_fe("cessionarioComune"),h.get_fe("cessionarioProvincia"),
					h.get_fe("cessionarioNazione"),h.get_fe("cessionarioIdPaese"),h.get_fe("cessionarioIdCodice"),h.get_fe("cessionarioDenominazione"),
					
					f.get_fe("castellettoIVAImponibile1"), f.get_fe("castellettoIVAImposta1"), f.get_fe("castellettoIVAAliquota1"), f.get_fe("naturaNonImp1"),
					f.get_fe("esigibilitaIVA1"), f.get_fe("riferimentoNormativo1"), f.get_fe("castellettoIVAImponibile2"), f.get_fe("castellettoIVAImposta2"),
					f.get_fe("castellettoIVAAliquota2"), f.get_fe("naturaNonImp2"), f.get_fe("esigibilitaIVA2"), f.get_fe("riferimentoNormativo2"),
					f.get_fe("castellettoIVAImponibile3"),f.get_fe("castellettoIVAImposta3"), f.get_fe("castellettoIVAAliquota3"), f.get_fe("naturaNonImp3"),
					f.get_fe("esigibilitaIVA3"), f.get_fe("riferimentoNormativo3"), f.get_fe("castellettoIVAImponibile4"), f.get_fe("castellettoIVAImposta4"),
					f.get_fe("castellettoIVAAliquota4"), f.get_fe("naturaNonImp4"), f.get_fe("esigibilitaIVA4"), f.get_fe("riferimentoNormativo4"),
					f.get_fe("castellettoIVAImponibile5"),f.get_fe("castellettoIVAImposta5"), f.get_fe("castellettoIVAAliquota5"), f.get_fe("naturaNonImp5"),
					f.get_fe("esigibilitaIVA5"), f.get_fe("riferimentoNormativo5"),
					
					d.get_fe("numeroOrdine"),d.get_fe("dataOrdine"),d.get_fe("rigaOrdine"),d.get_fe("CIGOrdine"),d.get_fe("CUPOrdine"),
					
					d.get_fe("numeroDDT"),d.get_fe("dataDDT"),
					
					d.get_fe("numeroLineaDettaglio"), d.get_fe("tipoCessione"), d.get_fe("codiceTipoArticolo"), d.get_fe("codiceValoreArticolo"), d.get_fe("descrizioneBeneServizio"), d.get_fe("prezzoUnitario"), 
					d.get_fe("importoDettaglio"), d.get_fe("quantitaDettaglio"), d.get_fe("unitaMisura"), d.get_fe("aliquotaIVA"), d.get_fe("naturaNonImpDettaglio"), d.get_fe("rifInvoicDocNumber"), 
					d.get_fe("rifInvoicDocDate"), d.get_fe("riferimentoAmministrazione"), d.get_fe("codiceArticolo"), d.get_fe("scontoMaggiorazioneDett1"), d.get_fe("percentualeScAddDett1"), d.get_fe("importoScAddDett1"), 
					d.get_fe("scontoMaggiorazioneDett2"), d.get_fe("percentualeScAddDett2"), d.get_fe("importoScAddDett2"), d.get_fe("scontoMaggiorazioneDett3"), d.get_fe("percentualeScAddDett3"),  d.get_fe("importoScAddDett3"),
					d.get_fe("scontoMaggiorazioneDett4"), d.get_fe("percentualeScAddDett4"), d.get_fe("importoScAddDett4"), d.get_fe("scontoMaggiorazioneDett5"), d.get_fe("percentualeScAddDett5"), d.get_fe("importoScAddDett5"), 
					d.get_fe("scontoMaggiorazioneDett6"), d.get_fe("percentualeScAddDett6"), d.get_fe("importoScAddDett6"), d.get_fe("scontoMaggiorazioneDett7"), d.get_fe("percentualeScAddDett7"),  d.get_fe("importoScAddDett7"),
					d.get_fe("scontoMaggiorazioneDett8"), d.get_fe("percentualeScAddDett8"), d.get_fe("importoScAddDett8"), d.get_fe("scontoMaggiorazioneDett9"), d.get_fe("percentualeScAddDett9"), d.get_fe("importoScAddDett9"), 
					d.get_fe("scontoMaggiorazioneDett10"), d.get_fe("percentualeScAddDett10"), d.get_fe("importoScAddDett10"), d.get_fe("scontoMaggiorazioneDett11"), d.get_fe("percentualeScAddDett11"),  d.get_fe("importoScAddDett11"),
					d.get_fe("scontoMaggiorazioneDett12"), d.get_fe("percentualeScAddDett12"), d.get_fe("importoScAddDett12"), d.get_fe("scontoMaggiorazioneDett13"), d.get_fe("percentualeScAddDett13"), d.get_fe("importoScAddDett13"), 
					d.get_fe("scontoMaggiorazioneDett14"), d.get_fe("percentualeScAddDett14"), d.get_fe("importoScAddDett14"), d.get_fe("scontoMaggiorazioneDett15"), d.get_fe("percentualeScAddDett15"),  d.get_fe("importoScAddDett15"),
					d.get_fe("altriTipoDato1"), d.get_fe("altriRiferimentoTesto1"), d.get_fe("altriRiferimentoNumero1"), d.get_fe("altriRiferimentoData1"), 
					d.get_fe("altriTipoDato2"), d.get_fe("altriRiferimentoTesto2"), d.get_fe("altriRiferimentoNumero2"), d.get_fe("altriRiferimentoData2"), 
					d.get_fe("altriTipoDato3"), d.get_fe("altriRiferimentoTesto3"), d.get_fe("altriRiferimentoNumero3"), d.get_fe("altriRiferimentoData3"), 
					d.get_fe("altriTipoDato4"), d.get_fe("altriRiferimentoTesto4"), d.get_fe("altriRiferimentoNumero4"), d.get_fe("altriRiferimentoData4"), 
					d.get_fe("altriTipoDato5"), d.get_fe("altriRiferimentoTesto5"), d.get_fe("altriRiferimentoNumero5"), d.get_fe("altriRiferimentoData5"), 
					d.get_fe("altriTipoDato6"), d.get_fe("altriRiferimentoTesto6"), d.get_fe("altriRiferimentoNumero6"), d.get_fe("altriRiferimentoData6"), 
					d.get_fe("altriTipoDato7"), d.get_fe("altriRiferimentoTesto7"), d.get_fe("altriRiferimentoNumero7"), d.get_fe("altriRiferimentoData7"), 
					d.get_fe("altriTipoDato8"), d.get_fe("altriRiferimentoTesto8"), d.get_fe("altriRiferimentoNumero8"), d.get_fe("altriRiferimentoData8"), 
					d.get_fe("altriTipoDato9"), d.get_fe("altriRiferimentoTesto9"), d.get_fe("altriRiferimentoNumero9"), d.get_fe("altriRiferimentoData9"), 
					d.get_fe("altriTipoDato10"), d.get_fe("altriRiferimentoTesto10"), d.get_fe("altriRiferimentoNumero10"), d.get_fe("altriRiferimentoData10"), 
					d.get_fe("dataInizioPeriodo"), d.get_fe("dataFinePeriodo"), 

					d.get_fe("beneficiario"), d.get_fe("nomeFilePdf"),
					
					f.get_fe("condizioniPagamento1"), f.get_fe("modalitaPagamento1"), f.get_fe("importoPagamento1"), f.get_fe("dataScadenzaPagamento1"), f.get_fe("IBAN"),
					h.get_fe("socioUnico"),
					d.get_fe("numeroContratto"), d.get_fe("dataContratto"), d.get_fe("CIGContratto"), d.get_fe("CUPContratto"), 
					d.get_fe("numeroConvenzione"), d.get_fe("dataConvenzione"), d.get_fe("CIGConvenzione"), d.get_fe("CUPConvenzione"),
					d.get_fe("numeroRicezioneMerce"), d.get_fe("dataRicezioneMerce"), d.get_fe("CIGRicezioneMerce"), d.get_fe("CUPRicezioneMerce"),
					f.get_fe("importoTotaleDocumento"), f.get_fe("arrotondamentoImportoTotaleDocumento"), f.get_fe("scontoMaggiorazione1"), f.get_fe("percentualeScAdd1"), f.get_fe("importoScAdd1"),
					f.get_fe("scontoMaggiorazione2"), f.get_fe("percentualeScAdd2"), f.get_fe("importoScAdd2"), f.get_fe("scontoMaggiorazione3"), f.get_fe("percentualeScAdd3"), f.get_fe("importoScAdd3"),
					f.get_fe("scontoMaggiorazione4"), f.get_fe("percentualeScAdd4"), f.get_fe("importoScAdd4"), f.get_fe("scontoMaggiorazione5"), f.get_fe("percentualeScAdd5"), f.get_fe("importoScAdd5"), 
					f.get_fe("scontoMaggiorazione6"), f.get_fe("percentualeScAdd6"), f.get_fe("importoScAdd6"), f.get_fe("scontoMaggiorazione7"), f.get_fe("percentualeScAdd7"), f.get_fe("importoScAdd7"), 
					f.get_fe("scontoMaggiorazione8"), f.get_fe("percentualeScAdd8"), f.get_fe("importoScAdd8"), f.get_fe("scontoMaggiorazione9"), f.get_fe("percentualeScAdd9"), f.get_fe("importoScAdd9"),
					f.get_fe("scontoMaggiorazione10"), f.get_fe("percentualeScAdd10"), f.get_fe("importoScAdd10"), f.get_fe("scontoMaggiorazione11"), f.get_fe("percentualeScAdd11"), f.get_fe("importoScAdd11"), 
					f.get_fe("scontoMaggiorazione12"), f.get_fe("percentualeScAdd12"), f.get_fe("importoScAdd12"), f.get_fe("scontoMaggiorazione13"), f.get_fe("percentualeScAdd13"), f.get_fe("importoScAdd13"), 
					f.get_fe("scontoMaggiorazione14"), f.get_fe("percentualeScAdd14"), f.get_fe("importoScAdd14"), f.get_fe("scontoMaggiorazione15"), f.get_fe("percentualeScAdd15"), f.get_fe("importoScAdd15"),
					h.get_fe("causale1"),h.get_fe("causale2"),h.get_fe("causale3"),h.get_fe("causale4"),h.get_fe("causale5"),h.get_fe("causale6"),h.get_fe("causale7"),h.get_fe("causale8"),h.get_fe("causale9"),h.get_fe("causale10"),
					f.get_fe("dataScadenzaPagamento2"),f.get_fe("dataScadenzaPagamento3"),f.get_fe("dataScadenzaPagamento4"),f.get_fe("dataScadenzaPagamento5"),f.get_fe("dataScadenzaPagamento6"),f.get_fe("dataScadenzaPagamento7"),
					f.get_fe("condizioniPagamento2"),f.get_fe("modalitaPagamento2"),f.get_fe("importoPagamento2"),
					f.get_fe("condizioniPagamento3"),f.get_fe("modalitaPagamento3"),f.get_fe("importoPagamento3"),
					f.get_fe("condizioniPagamento4"),f.get_fe("modalitaPagamento4"),f.get_fe("importoPagamento4"),
					f.get_fe("condizioniPagamento5"),f.get_fe("modalitaPagamento5"),f.get_fe("importoPagamento5"),
					f.get_fe("condizioniPagamento6"),f.get_fe("modalitaPagamento6"),f.get_fe("importoPagamento6"),
					f.get_fe("condizioniPagamento7"),f.get_fe("modalitaPagamento7"),f.get_fe("importoPagamento7"),
					h.get_fe("mailToPDF"),
					h.get_fe("RiferimentoFatturaNumero"),
					h.get_fe("RiferimentoFatturaData")
			};
			// ss.length comes from the initializer, so it stays the same whether or not any get_fe
			// call returned null or an empty string. The log message therefore gives the column
			// count, and comparing it with the "Titles Fields lenght" message from getTitles shows
			// whether the two lists have drifted apart.
			BaseElvis.logger.info("Values Fields lenght: " + ss.length);
			// Worked example: an array {"IT", "123", null} becomes "IT;123;null\n", because
			// String.join writes a null element as the text "null". Values are joined as they are,
			// with no quoting, so the column layout holds only while no value contains ";" or a
			// line break; either would add columns or lines. The trailing "\n" lets lines be
			// appended one after another without adding separators.
			aa = String.join(";", ss) + "\n";
		} catch (Exception e) {BaseElvis.logger.logException(e);}
		// Either the complete line ending in "\n" or null; no partial line is ever returned,
		// because aa is assigned only after the whole array has been built and joined.
		return aa;
	}
	
	/**
	 * Builds the title line with getTitles_fe on the same three kinds of objects and the same key
	 * list as getFields. It takes the whole list of details but reads only the first one, so
	 * titles for detail columns come from that element and later elements are never read. Returns
	 * the joined line, or null if an exception is thrown inside the try block.
	 */
	public static String getTitles(Header h, ArrayList<Detail> dd, Footer f) {
		// This line runs before the try, so an empty list throws IndexOutOfBoundsException and a
		// null list throws NullPointerException; neither is caught here, and both reach the caller
		// instead of producing a null return. A list of one element yields that element.
		Detail d = dd.get(0);
		// As in getFields, aa stays null unless the array is built and joined without an
		// exception, so null is the failure result for everything inside the try.
		String aa=null;
		// Covers every getTitles_fe call and the join, so a null h or f, or an exception from any
		// title lookup, is logged and makes the method return null. A failure in fetching the
		// first detail above is not covered.
		try {
			// The only difference from the getFields array is the getter called: the title for the
			// column filled by h.get_fe("destinatario") comes first, and the title for
			// h.get_fe("RiferimentoFatturaData") comes last. Each entry here must ask the same
			// object (h, d or f) for the same key at the same position. For example, IBAN is read
			// from f and socioUnico from h in both lists.
			String[] ss = { 
					h.getTitles_fe("destinatario"),h.getTitles_fe("codiceUfficioPA"),h.getTitles_fe("idPaeseForn"),h.getTitles_fe("idCodiceIVAForn"),
					h.getTitles_fe("CodiceFiscaleForn"),h.getTitles_fe("denominazioneForn"),h.getTitles_fe("regimeFiscaleForn"),h.getTitles_fe("indirizzoForn"),
					h.getTitles_fe("CAPForn"),h.getTitles_fe("comuneForn"),h.getTitles_fe("provinciaForn"),h.getTitles_fe("EmailForn"),
					h.getTitles_fe("nazioneForn"),h.getTitles_fe("ufficioREAForn"),h.getTitles_fe("numeroREAForn"),h.getTitles_fe("capitaleSocForn"),
					
					h.getTitles_fe("codiceFiscaleCliente"),h.getTitles_fe("idPaeseCliente"),h.getTitles_fe("idCodiceIVACliente"),h.getTitles_fe("denominazioneCliente"),
					h.getTitles_fe("nome"),h.getTitles_fe("cognome"),h.getTitles_fe("indirizzoCliente"),h.getTitles_fe("CAPCliente"),h.getTitles_fe("comuneCliente"),
					h.getTitles_fe("provinciaCliente"),h.getTitles_fe("nazioneCliente"),
					
					h.getTitles_fe("tipoDocumento"),h.getTitles_fe("numeroDocumento"),h.getTitles_fe("dataDocumento"),
					h.getTitles_fe("divisa"),h.getTitles_fe("numeroBollo"),h.getTitles_fe("importoBollo"),
					h.getTitles_fe("versione"),h.getTitles_fe("formatoTrasmissione"),

					h.getTitles_fe("PECDestinatario"),
					h.getTitles_fe("cessionarioIndirizzo"),h.getTitles_fe("cessionarioCAP"),h.getTitles_fe("cessionarioComune"),h.getTitles_fe("cessionarioProvincia"),
					h.getTitles_fe("cessionarioNazione"),h.getTitles_fe("cessionarioIdPaese"),h.getTitles_fe("cessionarioIdCodice"),h.getTitles_fe("cessionarioDenominazione"),
					
					f.getTitles_fe("castellettoIVAImponibile1"), f.getTitles_fe("castellettoIVAImposta1"), f.getTitles_fe("castellettoIVAAliquota1"), f.getTitles_fe("naturaNonImp1"),
					f.getTitles_fe("esigibilitaIVA1"), f.getTitles_fe("riferimentoNormativo1"), f.getTitles_fe("castellettoIVAImponibile2"), f.getTitles_fe("castellettoIVAImposta2"),
					f.getTitles_fe("castellettoIVAAliquota2"), f.getTitles_fe("naturaNonImp2"), f.getTitles_fe("esigibilitaIVA2"), f.getTitles_fe("riferimentoNormativo2"),
					f.getTitles_fe("castellettoIVAImponibile3"),f.getTitles_fe("castellettoIVAImposta3"), f.getTitles_fe("castellettoIVAAliquota3"), f.getTitles_fe("naturaNonImp3"),
					f.getTitles_fe("esigibilitaIVA3"), f.getTitles_fe("riferimentoNormativo3"), f.getTitles_fe("castellettoIVAImponibile4"), f.getTitles_fe("castellettoIVAImposta4"),
					f.getTitles_fe("castellettoIVAAliquota4"), f.getTitles_fe("naturaNonImp4"), f.getTitles_fe("esigibilitaIVA4"), f.getTitles_fe("riferimentoNormativo4"),
					f.getTitles_fe("castellettoIVAImponibile5"),f.getTitles_fe("castellettoIVAImposta5"), f.getTitles_fe("castellettoIVAAliquota5"), f.getTitles_fe("naturaNonImp5"),
					f.getTitles_fe("esigibilitaIVA5"), f.getTitles_fe("riferimentoNormativo5"),
					
					d.getTitles_fe("numeroOrdine"),d.getTitles_fe("dataOrdine"),d.getTitles_fe("rigaOrdine"),d.getTitles_fe("CIGOrdine"),d.getTitles_fe("CUPOrdine"),
					
					d.getTitles_fe("numeroDDT"),d.getTitles_fe("dataDDT"), 
					
					d.getTitles_fe("numeroLineaDettaglio"), d.getTitles_fe("tipoCessione"), d.getTitles_fe("codiceTipoArticolo"), d.getTitles_fe("codiceValoreArticolo"), d.getTitles_fe("descrizioneBeneServizio"), d.getTitles_fe("prezzoUnitario"), 
					d.getTitles_fe("importoDettaglio"), d.getTitles_fe("quantitaDettaglio"), d.getTitles_fe("unitaMisura"), d.getTitles_fe("aliquotaIVA"), d.getTitles_fe("naturaNonImpDettaglio"), d.getTitles_fe("rifInvoicDocNumber"), 
					d.getTitles_fe("rifInvoicDocDate"), d.getTitles_fe("riferimentoAmministrazione"), d.getTitles_fe("codiceArticolo"), d.getTitles_fe("scontoMaggiorazioneDett1"), d.getTitles_fe("percentualeScAddDett1"), d.getTitles_fe("importoScAddDett1"), 
					d.getTitles_fe("scontoMaggiorazioneDett2"), d.getTitles_fe("percentualeScAddDett2"), d.getTitles_fe("importoScAddDett2"), d.getTitles_fe("scontoMaggiorazioneDett3"), d.getTitles_fe("percentualeScAddDett3"),  d.getTitles_fe("importoScAddDett3"),
					d.getTitles_fe("scontoMaggiorazioneDett4"), d.getTitles_fe("percentualeScAddDett4"), d.getTitles_fe("importoScAddDett4"), d.getTitles_fe("scontoMaggiorazioneDett5"), d.getTitles_fe("percentualeScAddDett5"), d.getTitles_fe("importoScAddDett5"), 
					d.getTitles_fe("scontoMaggiorazioneDett6"), d.getTitles_fe("percentualeScAddDett6"), d.getTitles_fe("importoScAddDett6"), d.getTitles_fe("scontoMaggiorazioneDett7"), d.getTitles_fe("percentualeScAddDett7"),  d.getTitles_fe("importoScAddDett7"),
					d.getTitles_fe("scontoMaggiorazioneDett8"), d.getTitles_fe("percentualeScAddDett8"), d.getTitles_fe("importoScAddDett8"), d.getTitles_fe("scontoMaggiorazioneDett9"), d.getTitles_fe("percentualeScAddDett9"), d.getTitles_fe("importoScAddDett9"), 
					d.getTitles_fe("scontoMaggiorazioneDett10"), d.getTitles_fe("percentualeScAddDett10"), d.getTitles_fe("importoScAddDett10"), d.getTitles_fe("scontoMaggiorazioneDett11"), d.getTitles_fe("percentualeScAddDett11"),  d.getTitles_fe("importoScAddDett11"),
					d.getTitles_fe("scontoMaggiorazioneDett12"), d.getTitles_fe("percentualeScAddDett12"), d.getTitles_fe("importoScAddDett12"), d.getTitles_fe("scontoMaggiorazioneDett13"), d.getTitles_fe("percentualeScAddDett13"), d.getTitles_fe("importoScAddDett13"), 
					d.getTitles_fe("scontoMaggiorazioneDett14"), d.getTitles_fe("percentualeScAddDett14"), d.getTitles_fe("importoScAddDett14"), d.getTitles_fe("scontoMaggiorazioneDett15"), d.getTitles_fe("percentualeScAddDett15"),  d.getTitles_fe("importoScAddDett15"),
					d.getTitles_fe("altriTipoDato1"), d.getTitles_fe("altriRiferimentoTesto1"), d.getTitles_fe("altriRiferimentoNumero1"), d.getTitles_fe("altriRiferimentoData1"), 
					d.getTitles_fe("altriTipoDato2"), d.getTitles_fe("altriRiferimentoTesto2"), d.getTitles_fe("altriRiferimentoNumero2"), d.getTitles_fe("altriRiferimentoData2"), 
					d.getTitles_fe("altriTipoDato3"), d.getTitles_fe("altriRiferimentoTesto3"), d.getTitles_fe("altriRiferimentoNumero3"), d.getTitles_fe("altriRiferimentoData3"), 
					d.getTitles_fe("altriTipoDato4"), d.getTitles_fe("altriRiferimentoTesto4"), d.getTitles_fe("altriRiferimentoNumero4"), d.getTitles_fe("altriRiferimentoData4"), 
					d.getTitles_fe("altriTipoDato5"), d.getTitles_fe("altriRiferimentoTesto5"), d.getTitles_fe("altriRiferimentoNumero5"), d.getTitles_fe("altriRiferimentoData5"), 
					d.getTitles_fe("altriTipoDato6"), d.getTitles_fe("altriRiferimentoTesto6"), d.getTitles_fe("altriRiferimentoNumero6"), d.getTitles_fe("altriRiferimentoData6"), 
					d.getTitles_fe("altriTipoDato7"), d.getTitles_fe("altriRiferimentoTesto7"), d.getTitles_fe("altriRiferimentoNumero7"), d.getTitles_fe("altriRiferimentoData7"), 
					d.getTitles_fe("altriTipoDato8"), d.getTitles_fe("altriRiferimentoTesto8"), d.getTitles_fe("altriRiferimentoNumero8"), d.getTitles_fe("altriRiferimentoData8"), 
					d.getTitles_fe("altriTipoDato9"), d.getTitles_fe("altriRiferimentoTesto9"), d.getTitles_fe("altriRiferimentoNumero9"), d.getTitles_fe("altriRiferimentoData9"), 
					d.getTitles_fe("altriTipoDato10"), d.getTitles_fe("altriRiferimentoTesto10"), d.getTitles_fe("altriRiferimentoNumero10"), d.getTitles_fe("altriRiferimentoData10"), 
					d.getTitles_fe("dataInizioPeriodo"), d.getTitles_fe("dataFinePeriodo"), 

					d.getTitles_fe("beneficiario"), d.getTitles_fe("nomeFilePdf"),
					
					f.getTitles_fe("condizioniPagamento1"),f.getTitles_fe("modalitaPagamento1"),f.getTitles_fe("importoPagamento1"),f.getTitles_fe("dataScadenzaPagamento1"),f.getTitles_fe("IBAN"),
					h.getTitles_fe("socioUnico"),
					d.getTitles_fe("numeroContratto"), d.getTitles_fe("dataContratto"), d.getTitles_fe("CIGContratto"), d.getTitles_fe("CUPContratto"), 
					d.getTitles_fe("numeroConvenzione"), d.getTitles_fe("dataConvenzione"), d.getTitles_fe("CIGConvenzione"), d.getTitles_fe("CUPConvenzione"),
					d.getTitles_fe("numeroRicezioneMerce"), d.getTitles_fe("dataRicezioneMerce"), d.getTitles_fe("CIGRicezioneMerce"), d.getTitles_fe("CUPRicezioneMerce"),
					f.getTitles_fe("importoTotaleDocumento"), f.getTitles_fe("arrotondamentoImportoTotaleDocumento"), f.getTitles_fe("scontoMaggiorazione1"), f.getTitles_fe("percentualeScAdd1"), f.getTitles_fe("importoScAdd1"),
					f.getTitles_fe("scontoMaggiorazione2"), f.getTitles_fe("percentualeScAdd2"), f.getTitles_fe("importoScAdd2"), f.getTitles_fe("scontoMaggiorazione3"), f.getTitles_fe("percentualeScAdd3"), f.getTitles_fe("importoScAdd3"),
					f.getTitles_fe("scontoMaggiorazione4"), f.getTitles_fe("percentualeScAdd4"), f.getTitles_fe("importoScAdd4"), f.getTitles_fe("scontoMaggiorazione5"), f.getTitles_fe("percentualeScAdd5"), f.getTitles_fe("importoScAdd5"), 
					f.getTitles_fe("scontoMaggiorazione6"), f.getTitles_fe("percentualeScAdd6"), f.getTitles_fe("importoScAdd6"), f.getTitles_fe("scontoMaggiorazione7"), f.getTitles_fe("percentualeScAdd7"), f.getTitles_fe("importoScAdd7"), 
					f.getTitles_fe("scontoMaggiorazione8"), f.getTitles_fe("percentualeScAdd8"), f.getTitles_fe("importoScAdd8"), f.getTitles_fe("scontoMaggiorazione9"), f.getTitles_fe("percentualeScAdd9"), f.getTitles_fe("importoScAdd9"),
					f.getTitles_fe("scontoMaggiorazione10"), f.getTitles_fe("percentualeScAdd10"), f.getTitles_fe("importoScAdd10"), f.getTitles_fe("scontoMaggiorazione11"), f.getTitles_fe("percentualeScAdd11"), f.getTitles_fe("importoScAdd11"), 
					f.getTitles_fe("scontoMaggiorazione12"), f.getTitles_fe("percentualeScAdd12"), f.getTitles_fe("importoScAdd12"), f.getTitles_fe("scontoMaggiorazione13"), f.getTitles_fe("percentualeScAdd13"), f.getTitles_fe("importoScAdd13"), 
					f.getTitles_fe("scontoMaggiorazione14"), f.getTitles_fe("percentualeScAdd14"), f.getTitles_fe("importoScAdd14"), f.getTitles_fe("scontoMaggiorazione15"), f.getTitles_fe("percentualeScAdd15"), f.getTitles_fe("importoScAdd15"),
					h.getTitles_fe("causale1"),h.getTitles_fe("causale2"),h.getTitles_fe("causale3"),h.getTitles_fe("causale4"),h.getTitles_fe("causale5"),h.getTitles_fe("causale6"),h.getTitles_fe("causale7"),h.getTitles_fe("causale8"),h.getTitles_fe("causale9"),h.getTitles_fe("causale10"),
					f.getTitles_fe("dataScadenzaPagamento2"),f.getTitles_fe("dataScadenzaPagamento3"),f.getTitles_fe("dataScadenzaPagamento4"),f.getTitles_fe("dataScadenzaPagamento5"),f.getTitles_fe("dataScadenzaPagamento6"),f.getTitles_fe("dataScadenzaPagamento7"),
					f.getTitles_fe("condizioniPagamento2"),f.getTitles_fe("modalitaPagamento2"),f.getTitles_fe("importoPagamento2"),
					f.getTitles_fe("condizioniPagamento3"),f.getTitles_fe("modalitaPagamento3"),f.getTitles_fe("importoPagamento3"),
					f.getTitles_fe("condizioniPagamento4"),f.getTitles_fe("modalitaPagamento4"),f.getTitles_fe("importoPagamento4"),
					f.getTitles_fe("condizioniPagamento5"),f.getTitles_fe("modalitaPagamento5"),f.getTitles_fe("importoPagamento5"),
					f.getTitles_fe("condizioniPagamento6"),f.getTitles_fe("modalitaPagamento6"),f.getTitles_fe("importoPagamento6"),
					f.getTitles_fe("condizioniPagamento7"),f.getTitles_fe("modalitaPagamento7"),f.getTitles_fe("importoPagamento7"),
					h.getTitles_fe("mailToPDF"),
					h.getTitles_fe("RiferimentoFatturaNumero"),
					h.getTitles_fe("RiferimentoFatturaData")				
					};
			// Logs the title count so it can be compared with the "Values Fields lenght" message
			// from getFields; equal numbers mean the title line and each value line have the same
			// number of columns.
			BaseElvis.logger.info("Titles Fields lenght: " + ss.length);
			// Same joining rule as getFields: null titles become "null" and there is no quoting.
			// Because the line ends in "\n", concatenating it with value lines gives a multi-line
			// text. For example, titles "A;B\n" followed by values "1;2\n" give two lines, with
			// the values under their titles.
			aa = String.join(";", ss) + "\n";
		} catch (Exception e) {BaseElvis.logger.logException(e);}
		// Returns the title line, or null after a logged failure. A caller that writes the title
		// line before the value lines needs to check for null first, since concatenating a null
		// String writes the text "null" as the first line.
		return aa;
	}

}
