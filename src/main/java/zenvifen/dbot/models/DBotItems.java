/*
 * One order line with codes, a name, an integer quantity, and float prices and tax amounts.
 */
package zenvifen.dbot.models;

public class DBotItems {
	public String codArt;
	public String ean;
	public String name;
	public int quantity;
	public float finalPrice;
	public float taxRate;
	public float taxAmount;
	public float totalPrice;

}
