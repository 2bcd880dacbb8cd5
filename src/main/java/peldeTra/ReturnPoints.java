package peldeTra;

/**
 * Points of a campaign and initiative earned by an item, taken back when the item is returned.
 */
public class ReturnPoints {
	public int campaign;
	public int initiative;
	public int points;
}
