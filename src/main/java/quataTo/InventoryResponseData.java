package quataTo;

/**
 * cash holds one entry per cash type (e.g. cash[0] and cash[1]); it is null until assigned.
 */
public class InventoryResponseData {
	public int rc;
	public String ex;
	public Cash[] cash;
}
