package zenvifen.models;

/**
 * A sold item reduced to what the session state keeps of it (Plu.asSlimPlu).
 */
public class SlimPlu {
	public String code;
	public String description;
	public String originalPrice;
	public int price;
	public int quantity;
	public int discount;
	public boolean voided;
	public Boolean soldBySupervisor;
	public Boolean isOnScale;
	public Long saleTime;
	public int saleWeight;
}
