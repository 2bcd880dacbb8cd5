package importexport;

/**
 * A BDV (sales-order document) of the GOLD back office as the back end returns it (YB command 1018,
 * gson): its reason code (causale), the customer's number and its rows.
 */
public class GoldBdvHeader {
	public String tscctcausale;
	public int tscctcincsm;
	public Row[] tscctsco;

	/** One row of the BDV: item, price in cents, quantity, VAT, and the document references. */
	public static class Row {
		public String tsccsbarcode;
		public String tsccsdesriga;
		public int tsccsprz;
		public float tsccsqta;
		/** VAT rate; null on rows that take the rate of the balance row. */
		public Float tsccsttva;
		public int tsccsctva;
		public int tsccstdoc;
		public String tsccscoddoc;
		public String tsccsddoc;
		public String tsccscodgara;
		public String tsccscodprogetto;
	}
}
