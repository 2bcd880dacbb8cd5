/*
 * Order data: the buyer card, type, date and payment mode as strings, float totals, and the list
 * of DBotItems lines.
 */
package zenvifen.dbot.models;

import java.util.ArrayList;

public class DBotOrder {
	
	public String userTessera;
	public String typeOrder;
	public String deliveryDate;
	public String paymentMode;
	public int emittedBill;
	public float totalAmount;
	public float totalPreAllocated;
	public ArrayList<DBotItems> orderItems;
	public String uniqueId;

}
