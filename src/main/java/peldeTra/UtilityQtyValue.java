package peldeTra;

/**
 * A quantity and a value counted together.
 */
public class UtilityQtyValue {
	public int quantity;
	public int value;
}
