package importexport;

/**
 * A customer of the GOLD back office as the back end returns it (gson): card code, names, tax
 * codes, first address and public-administration office code.
 */
public class GoldCustomer {
	public String codintm;
	public String nome;
	public String cognome;
	public String cfis;
	public String piva;
	public String indirizzo11;
	public String cap1;
	public String citta1;
	public String provincia1;
	public String codipa;
}
