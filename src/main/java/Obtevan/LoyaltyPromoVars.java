package Obtevan;

/**
 * A loyalty promotion variable of a card (row of services.loyalty_promovars, read with gson, or
 * filled from the loyalty host's contingents).
 */
public class LoyaltyPromoVars {
	public int n0_campaign_id;
	public int n0_initiative_id;
	public int n0_action_id;
	public String sz_code;
	public String sz_variable;
	public int n0_value;
}
