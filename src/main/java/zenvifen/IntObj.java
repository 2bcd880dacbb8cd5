package zenvifen;

/**
 * An int wrapped in an object, sent as the body of a JHIM message ({"val":2}).
 */
public class IntObj {
	public int val;
}
