package peldeTra;

/**
 * The parts of a scale label barcode: department, scale transaction number and total.
 */
public class ExplodedBarcode {
	public int dept;
	public int xact_no;
	public int xact_total;
}
