/*
 * Models the closing block of a delimited record as an ordered table of named fields, and fills
 * that table from typed values. A static initializer registers every field once into one
 * LinkedHashMap, and each Footer points its inherited flds at that map. Callers fill slots through
 * setIVA, setPagamento, setPagamentoInfo, setIBAN and setNatura, which turn floats into
 * two-decimal strings and pass base names and indexes to Field.set. get and getTitles take the
 * text Section builds and replace its final character with a newline.
 */
package beldeZo;

import zenvifen.BaseElvis;

import java.util.LinkedHashMap;

public class Footer extends Section {
	/**
	 * There is one map for the whole class, and every Footer shares it, so a put or remove here
	 * changes every instance. LinkedHashMap keeps insertion order, so anything iterating the map
	 * sees keys in the order of the puts below. That includes keys such as dataScadenzaPagamento2,
	 * which sits far from dataScadenzaPagamento1.
	 */
	static LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
	/**
	 * Code lists given as the last Field argument of the matching entries. The arrays are final
	 * but their elements can still be changed, and each array is shared by every entry that passes
	 * it.
	 */
	static final String[] valuesNaturaNonImp = { "N1", "N2", "N3", "N4", "N5", "N6", "N7" };
	static final String[] valuesEsigibilitaIVA = { "I", "D", "S" };
	static final String[] valuesCondizioniPagamento = { "TP01", "TP02", "TP03" };
	/**
	 * Twenty-two codes, MP01 through MP22, passed to all seven modalitaPagamento entries.
	 */
	static final String[] valuesModalitaPagamento = {"MP01", "MP02", "MP03", "MP04", "MP05", "MP06", "MP07", "MP08", "MP09", "MP10",	"MP11", "MP12", "MP13", "MP14", "MP15", "MP16", "MP17", "MP18", "MP19", "MP20", "MP21", "MP22" };
	static final String[] valuesScontoMaggiorazione = { "SC", "MG" };
	static {
		// Five IVA groups follow, each with the same six keys carrying a suffix from 1 to 5.
		// setIVA passes the base name and an index separately to Field.set, so adding a sixth
		// group means adding its six puts here.
		fields.put("castellettoIVAImponibile1", new Field("CastellettoIVA Imponibile (1)", true, "F", -1, 15, null));
		fields.put("castellettoIVAImposta1", new Field("CastellettoIVA Imposta (1)", true, "F", -1, 15, null));
		fields.put("castellettoIVAAliquota1", new Field("CastellettoIVA Aliquota (1)", true, "F", -1, 6, null));
		fields.put("naturaNonImp1", new Field("Natura non imp  (1)", false, "A", -1, 2, valuesNaturaNonImp));
		fields.put("esigibilitaIVA1", new Field("EsigibilitaIVA (1)", false, "A", 1, 1, valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo1", new Field("RiferimentoNormativo (1)", false, "A", 1, 100, null));

		fields.put("castellettoIVAImponibile2", new Field("CastellettoIVA Imponibile (2)", true, "F", -1, 15, null));
		fields.put("castellettoIVAImposta2", new Field("CastellettoIVA Imposta (2)", true, "F", -1, 15, null));
		fields.put("castellettoIVAAliquota2", new Field("CastellettoIVA Aliquota (2)", true, "F", -1, 6, null));
		fields.put("naturaNonImp2", new Field("Natura non imp  (2)", false, "A", -1, 2, valuesNaturaNonImp));
		fields.put("esigibilitaIVA2", new Field("EsigibilitaIVA (2)", false, "A", 1, 1, valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo2", new Field("RiferimentoNormativo (2)", false, "A", 1, 100, null));

		fields.put("castellettoIVAImponibile3", new Field("CastellettoIVA Imponibile (3)", true, "F", -1, 15, null));
		fields.put("castellettoIVAImposta3", new Field("CastellettoIVA Imposta (3)", true, "F", -1, 15, null));
		fields.put("castellettoIVAAliquota3", new Field("CastellettoIVA Aliquota (3)", true, "F", -1, 6, null));
		fields.put("naturaNonImp3", new Field("Natura non imp  (3)", false, "A", -1, 2, valuesNaturaNonImp));
		fields.put("esigibilitaIVA3", new Field("EsigibilitaIVA (3)", false, "A", 1, 1, valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo3", new Field("RiferimentoNormativo (3)", false, "A", 1, 100, null));

		fields.put("castellettoIVAImponibile4", new Field("CastellettoIVA Imponibile (4)", true, "F", -1, 15, null));
		fields.put("castellettoIVAImposta4", new Field("CastellettoIVA Imposta (4)", true, "F", -1, 15, null));
		fields.put("castellettoIVAAliquota4", new Field("CastellettoIVA Aliquota (4)", true, "F", -1, 6, null));
		fields.put("naturaNonImp4", new Field("Natura non imp  (4)", false, "A", -1, 2, valuesNaturaNonImp));
		fields.put("esigibilitaIVA4", new Field("EsigibilitaIVA (4)", false, "A", 1, 1, valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo4", new Field("RiferimentoNormativo (4)", false, "A", 1, 100, null));

		fields.put("castellettoIVAImponibile5", new Field("CastellettoIVA Imponibile (5)", true, "F", -1, 15, null));
		fields.put("castellettoIVAImposta5", new Field("CastellettoIVA Imposta (5)", true, "F", -1, 15, null));
		fields.put("castellettoIVAAliquota5", new Field("CastellettoIVA Aliquota (5)", true, "F", -1, 6, null));
		fields.put("naturaNonImp5", new Field("Natura non imp  (5)", false, "A", -1, 2, valuesNaturaNonImp));
		fields.put("esigibilitaIVA5", new Field("EsigibilitaIVA (5)", false, "A", 1, 1, valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo5", new Field("RiferimentoNormativo (5)", false, "A", 1, 100, null));

		// Payment slot 1 is registered here. Slots 2 to 7 come near the end of the map, and their
		// dates sit after the discount groups, so map order does not keep one payment's keys
		// together.
		fields.put("condizioniPagamento1", new Field("Condizioni Pagamento", true, "A", 4, 4, valuesCondizioniPagamento));
		fields.put("modalitaPagamento1", new Field("Modalità Pagamento", true, "A", 4, 4, valuesModalitaPagamento));
		fields.put("importoPagamento1", new Field("Importo Pagamento", true, "F", 4, 15, null));
		fields.put("dataScadenzaPagamento1", new Field("Data scadenza pagamento", false, "D", -1, -1, null));

		fields.put("IBAN", new Field("IBAN", false, "A", -1, 34, null));

		fields.put("importoTotaleDocumento", new Field("Importo Totale Documento", false, "F", 4, 15, null));

		fields.put("arrotondamentoImportoTotaleDocumento",
				new Field("Arrotondamento Importo Totale Documento", false, "F", 4, 15, null));
				
		// Fifteen discount groups follow. Each has a code entry paired with
		// valuesScontoMaggiorazione, a percentage and an amount.
		fields.put("scontoMaggiorazione1",
				new Field("ScontoMaggiorazione (1)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd1", new Field("PercentualeScAdd (1)", false, "F", 4, 6, null));
		fields.put("importoScAdd1", new Field("ImportoScAdd (1)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione2",
				new Field("ScontoMaggiorazione (2)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd2", new Field("PercentualeScAdd (2)", false, "F", 4, 6, null));
		fields.put("importoScAdd2", new Field("ImportoScAdd (2)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione3",
				new Field("ScontoMaggiorazione (3)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd3", new Field("PercentualeScAdd (3)", false, "F", 4, 6, null));
		fields.put("importoScAdd3", new Field("ImportoScAdd (3)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione4",
				new Field("ScontoMaggiorazione (4)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd4", new Field("PercentualeScAdd (4)", false, "F", 4, 6, null));
		fields.put("importoScAdd4", new Field("ImportoScAdd (4)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione5",
				new Field("ScontoMaggiorazione (5)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd5", new Field("PercentualeScAdd (5)", false, "F", 4, 6, null));
		fields.put("importoScAdd5", new Field("ImportoScAdd (5)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione6",
				new Field("ScontoMaggiorazione (6)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd6", new Field("PercentualeScAdd (6)", false, "F", 4, 6, null));
		fields.put("importoScAdd6", new Field("ImportoScAdd (6)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione7",
				new Field("ScontoMaggiorazione (7)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd7", new Field("PercentualeScAdd (7)", false, "F", 4, 6, null));
		fields.put("importoScAdd7", new Field("ImportoScAdd (7)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione8",
				new Field("ScontoMaggiorazione (8)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd8", new Field("PercentualeScAdd (8)", false, "F", 4, 6, null));
		fields.put("importoScAdd8", new Field("ImportoScAdd (8)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione9",
				new Field("ScontoMaggiorazione (9)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd9", new Field("PercentualeScAdd (9)", false, "F", 4, 6, null));
		fields.put("importoScAdd9", new Field("ImportoScAdd (9)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione10",
				new Field("ScontoMaggiorazione (10)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd10", new Field("PercentualeScAdd (10)", false, "F", 4, 6, null));
		fields.put("importoScAdd10", new Field("ImportoScAdd (10)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione11",
				new Field("ScontoMaggiorazione (11)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd11", new Field("PercentualeScAdd (11)", false, "F", 4, 6, null));
		fields.put("importoScAdd11", new Field("ImportoScAdd (11)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione12",
				new Field("ScontoMaggiorazione (12)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd12", new Field("PercentualeScAdd (12)", false, "F", 4, 6, null));
		fields.put("importoScAdd12", new Field("ImportoScAdd (12)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione13",
				new Field("ScontoMaggiorazione (13)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd13", new Field("PercentualeScAdd (13)", false, "F", 4, 6, null));
		fields.put("importoScAdd13", new Field("ImportoScAdd (13)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione14",
				new Field("ScontoMaggiorazione (14)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd14", new Field("PercentualeScAdd (14)", false, "F", 4, 6, null));
		fields.put("importoScAdd14", new Field("ImportoScAdd (14)", false, "F", 4, 15, null));

		fields.put("scontoMaggiorazione15",
				new Field("ScontoMaggiorazione (15)", false, "A", 2, 2, valuesScontoMaggiorazione));
		fields.put("percentualeScAdd15", new Field("PercentualeScAdd (15)", false, "F", 4, 6, null));
		fields.put("importoScAdd15", new Field("ImportoScAdd (15)", false, "F", 4, 15, null));

		// Due dates for slots 2 to 7 share the "D" type and -1 widths of dataScadenzaPagamento1.
		// They are filled by setPagamento with the matching index.
		fields.put("dataScadenzaPagamento2", new Field("Data scadenza pagamento (2)", false, "D", -1, -1, null));
		fields.put("dataScadenzaPagamento3", new Field("Data scadenza pagamento (3)", false, "D", -1, -1, null));
		fields.put("dataScadenzaPagamento4", new Field("Data scadenza pagamento (4)", false, "D", -1, -1, null));
		fields.put("dataScadenzaPagamento5", new Field("Data scadenza pagamento (5)", false, "D", -1, -1, null));
		fields.put("dataScadenzaPagamento6", new Field("Data scadenza pagamento (6)", false, "D", -1, -1, null));
		fields.put("dataScadenzaPagamento7", new Field("Data scadenza pagamento (7)", false, "D", -1, -1, null));

		// A single unindexed natura entry, separate from the per-group naturaNonImp keys.
		// setNatura is the only method in this class that writes it.
		fields.put("natura", new Field("Natura", false, "A", -1, 3, null));

		fields.put("condizioniPagamento2", new Field("Condizioni Pagamento (2)", true, "A", 4, 4, valuesCondizioniPagamento));
		fields.put("modalitaPagamento2", new Field("Modalità Pagamento (2)", true, "A", 4, 4, valuesModalitaPagamento));
		fields.put("importoPagamento2", new Field("Importo Pagamento (2)", true, "F", -1, 15, null));
		fields.put("condizioniPagamento3", new Field("Condizioni Pagamento (3)", true, "A", 4, 4, valuesCondizioniPagamento));
		fields.put("modalitaPagamento3", new Field("Modalità Pagamento (3)", true, "A", 4, 4, valuesModalitaPagamento));
		fields.put("importoPagamento3", new Field("Importo Pagamento (3)", true, "F", -1, 15, null));
		fields.put("condizioniPagamento4", new Field("Condizioni Pagamento (4)", true, "A", 4, 4, valuesCondizioniPagamento));
		fields.put("modalitaPagamento4", new Field("Modalità Pagamento (4)", true, "A", 4, 4, valuesModalitaPagamento));
		fields.put("importoPagamento4", new Field("Importo Pagamento (4)", true, "F", -1, 15, null));
		fields.put("condizioniPagamento5", new Field("Condizioni Pagamento (5)", true, "A", 4, 4, valuesCondizioniPagamento));
		fields.put("modalitaPagamento5", new Field("Modalità Pagamento (5)", true, "A", 4, 4, valuesModalitaPagamento));
		fields.put("importoPagamento5", new Field("Importo Pagamento (5)", true, "F", -1, 15, null));
		fields.put("condizioniPagamento6", new Field("Condizioni Pagamento (6)", true, "A", 4, 4, valuesCondizioniPagamento));
		fields.put("modalitaPagamento6", new Field("Modalità Pagamento (6)", true, "A", 4, 4, valuesModalitaPagamento));
		fields.put("importoPagamento6", new Field("Importo Pagamento (6)", true, "F", -1, 15, null));
		fields.put("condizioniPagamento7", new Field("Condizioni Pagamento (7)", true, "A", 4, 4, valuesCondizioniPagamento));
		fields.put("modalitaPagamento7", new Field("Modalità Pagamento (7)", true, "A", 4, 4, valuesModalitaPagamento));
		fields.put("importoPagamento7", new Field("Importo Pagamento (7)", true, "F", -1, 15, null));
	}

	public Footer() {
		super();
		// Assigns the shared static map itself, not a copy, so every instance sees the same field
		// definitions.
		flds = fields;
	}

	/**
	 * Fills IVA group index. An imponibile of exactly -1f marks an empty group: it blanks the
	 * three amount fields and leaves natura, esigibilita and riferimento as they were. Any other
	 * imponibile writes all six fields, even when imposta or aliquota is -1.
	 */
	void setIVA(int
			index, 
			float imponibile, 
			float imposta, 
			float aliquota,
			String natura, 
			String esigibilita, 
			String riferimento) throws Exception {
		// This is an exact float comparison, so only the value -1 takes this branch. For example,
		// -1.0001f is formatted as an ordinary amount, "-1.00".
		if (imponibile == -1f) {
			Field.set(this, "castellettoIVAImponibile", index, "");
			Field.set(this, "castellettoIVAImposta", index, "");
			Field.set(this, "castellettoIVAAliquota", index, "");
		} else {
			// Formats with two decimals in BeldeZo.MyLocale, then swaps any comma for a dot. %.2f
			// without the ',' flag adds no grouping, so the only comma possible is the decimal
			// one. With a comma-decimal locale, 1234.5f gives "1234,50" and then "1234.50". Float
			// precision applies first: 12345678.9f is stored as 12345679 and prints as
			// "12345679.00".
			Field.set(this, "castellettoIVAImponibile", index, 
					String.format(BeldeZo.MyLocale,
							"%.2f", 
							imponibile).replace(",", "."));
			Field.set(this, "castellettoIVAImposta", index, 
					String.format(BeldeZo.MyLocale, 
							"%.2f", 
							imposta).replace(",", "."));
			Field.set(this, "castellettoIVAAliquota", index,
					String.format(BeldeZo.MyLocale, 
							"%.2f", 
							aliquota).replace(",", "."));
			// A null natura becomes an empty string and is logged at FINEST. esigibilita and
			// riferimento have no such guard and go to Field.set exactly as passed.
			if (natura == null) {
				BaseElvis.logger.finest("***NATURA is null");
				Field.set(this, "naturaNonImp", index, "");
			} else
				Field.set(this, "naturaNonImp", index, natura);
			Field.set(this, "esigibilitaIVA", index, esigibilita);
			Field.set(this, "riferimentoNormativo", index, riferimento);
		}
	}
	
	/**
	 * Writes the unindexed natura key with no index, passing the value through unchanged.
	 */
	public void setNatura(String nature) throws Exception {
		Field.set(this, "natura", nature);
	}
	
	/**
	 * Fills payment slot index with an amount and a due date. Here -1f again marks an empty slot:
	 * the date is blanked, and the amount becomes "0" for index 0 but null for every other index.
	 */
	void setPagamento(int index, float importo, String date) throws Exception {
		if(importo == -1f) {
			Field.set(this, "importoPagamento", index, index==0?"0":null);
			Field.set(this, "dataScadenzaPagamento", index, "");
		} else {
			// Uses the same two-decimal, dot-separated formatting as setIVA. For example, 99.999f
			// rounds to "100.00".
			Field.set(this, "importoPagamento", index, 
					String.format(BeldeZo.MyLocale, 
							"%.2f", 
							importo).replace(",", "."));
			// A null date is stored as an empty string. A non-null date is passed through as
			// given, with no parsing or format check in this method.
			if (date == null)
				Field.set(this, "dataScadenzaPagamento", index, "");
			else
				Field.set(this, "dataScadenzaPagamento", index, date);
		}
	}
	
	/**
	 * Sets the condition and method codes of slot index exactly as given. Nothing in this class
	 * checks them against valuesCondizioniPagamento or valuesModalitaPagamento before Field.set
	 * receives them.
	 */
	void setPagamentoInfo(int index, String condizioni, String modalita) throws Exception {
		Field.set(this, "condizioniPagamento", index, condizioni);
		Field.set(this, "modalitaPagamento", index, modalita);
	}
	
	/**
	 * Stores the given string under the single, unindexed IBAN key.
	 */
	void setIBAN(String IBAN) throws Exception {
		Field.set(this, "IBAN", IBAN);
	}	

	/**
	 * The footer closes the line that Header.get() and Detail.get() begin, so its last ';'
	 * becomes the line end.
	 */
	@Override
	public String get() {
		return endLine(super.get());
	}

	@Override
	public String getTitles() {
		// Titles get the same trim as the values, so the header row and each data row end the same
		// way.
		return endLine(super.getTitles());
	}

	/**
	 * Drops the last character, whatever it is, and appends "\n", so "a;b;" becomes "a;b\n". The
	 * input must be non-empty, because substring(0, -1) on "" throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String endLine(String s) {
		return s.substring(0, s.length() - 1) + "\n";
	}
}
