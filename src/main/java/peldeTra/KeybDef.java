package peldeTra;

/**
 * One key of a virtual keyboard sent to the GUI.
 */
public class KeybDef {
	public String label;
	public String value;
	public String callback;
	public String color;
	public int size;
	public boolean blank;
	public boolean disabled;
}
