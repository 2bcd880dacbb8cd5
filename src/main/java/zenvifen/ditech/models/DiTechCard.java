package zenvifen.ditech.models;

/**
 * A loyalty card as the DiTech card service returns it (JSON, field names are its keys): the
 * reply code (CODE "200" found, "404" unknown), the card (COD_TES, STATO) and its holder, the
 * balances per initiative (Saldi), the capped balances (SaldiContingentate), the clusters the
 * holder belongs to and the messages to show.
 */
public class DiTechCard {
	public String CODE;
	public String COD_TES;
	public String STATO;
	public int CLI_ID;
	public String NOME;
	public String COGNOME;
	public String DATA_NASCITA;
	public Saldo[] Saldi;
	public SaldoContingentato[] SaldiContingentate;
	public ClusterCard[] Cluster;
	public DiTechMessaggi[] Messaggi;

	/** Balance of an initiative: TIPO_MONTANTE "B" amount or "P" points; SALDO left, SPESO spent. */
	public static class Saldo {
		public String COD_INI;
		public String TIPO_MONTANTE;
		public int SALDO;
		public int SPESO;
	}

	/** A capped balance: TOTALE allowed, RESIDUO left, of element COD_EL, updated DATA_AGG. */
	public static class SaldoContingentato {
		public String COD_INI;
		public String ALG;
		public String COD_EL;
		public int TOTALE;
		public int RESIDUO;
		public String DATA_AGG;
	}

	/** A cluster of the holder. */
	public static class ClusterCard {
		public String CODICE;
		public String DESCRIZIONE;
		public String RS;
	}
}
