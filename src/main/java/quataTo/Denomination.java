package quataTo;

/**
 * fv is the face value in cents, piece the number of pieces and status the unit's state.
 */
public class Denomination {
	public int fv;
	public int piece;
	public int status;
}
