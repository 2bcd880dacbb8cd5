/*
 * Names of the PluSaleAttributes fields, kept as strings so callers can pass them to the
 * reflective hasAttribute, getIntAttribute and getStringAttribute lookups.
 */
package Sam;

public class PluSaleAttribute {
	public static String forcedPrice = "forcedPrice";
	public static String forcedDescription = "forcedDescription";
	public static String forcedDeptId = "forcedDeptId";    		
	public static String forcedVatId = "forcedVatId";  
	public static String forceNotDiscountable = "forceNotDiscountable"; 
	public static String forceDenyRewards = "forceDenyRewards"; 
	public static String resumePrice = "resumePrice";        	

	public static String forcedUnitPrice = "forcedUnitPrice";        	
	public static String forcedWeightPrice = "forcedWeightPrice";    
	public static String manualDiscAmt = "manualDiscAmt";
	public static String manualDiscPer = "manualDiscPer";

	public static String forcedWeight = "forcedWeight";

}
