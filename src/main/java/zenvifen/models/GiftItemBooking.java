package zenvifen.models;

/**
 * A booking of a prize by a customer, of which deliveredCount of bookedCount units are already
 * delivered.
 */
public class GiftItemBooking {
	public String giftItemCode;
	public String giftItemDescr;
	public int deptId;
	public int vatId;
	public int points;
	public int n0_contribution;
	public int campaignId;
	public int initiativeId;
	public int bookedCount;
	public int deliveredCount;

	public int getToDeliverCount() {
		return bookedCount - deliveredCount;
	}
}
