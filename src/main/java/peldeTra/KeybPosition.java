package peldeTra;

/**
 * Screen position of a virtual keyboard.
 */
public class KeybPosition {
	public int x;
	public int y;
}
