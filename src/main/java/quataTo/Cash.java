package quataTo;

/**
 * The pieces of one cash type (type 4 is the one summed for the inventory total); denomination is
 * null until assigned.
 */
public class Cash {
	public int type;
	public Denomination[] denomination;
}
