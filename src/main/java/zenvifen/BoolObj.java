package zenvifen;

/**
 * A boolean wrapped in an object, sent as the body of a JHIM message ({"val":true}).
 */
public class BoolObj {
	public boolean val;
}
