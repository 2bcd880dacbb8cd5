package peldeTra;

/**
 * A virtual keyboard the GUI shows: its layout, rows of keys and position.
 */
public class VirtualKeyboard {
	public String layout;
	public String format;
	public boolean showOsd;
	public boolean draggable;
	public boolean disabled;
	public boolean background_lock;
	public KeybPosition position;
	public KeybDef[][] keys;
}
