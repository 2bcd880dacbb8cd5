package eft;

/**
 * One line of a menu the terminal asks the point of sale to show: option 0 is the title line, 1 a
 * selectable line; num is the value sent back when the line is chosen.
 */
public class UIRequest {
	public String descr;
	public int option;
	public int num;
}
