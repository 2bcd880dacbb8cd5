package zenvifen.models;

/**
 * A prize of a loyalty collection: booked for its full points, or for contributionPoints plus
 * contributionPrice (cents).
 */
public class GiftItem {
	public String barcode;
	public String defaultDescr;
	public int collectionId;
	public int fullPoints;
	public int contributionPoints;
	public int contributionPrice;
	public int deptId;
	public int vatId;
	public int campaignId;
	public int initiativeId;
}
