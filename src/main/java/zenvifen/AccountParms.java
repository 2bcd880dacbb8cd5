package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * One row of system.accountability_parms: how and when accountability periods close for a
 * company/logo/store. Callers append their own WHERE clause to query.
 */
public class AccountParms {

	public static String query = "SELECT n0_company_id, n0_logo_id, n0_store_id, n0_mode_id, bl_24h, n0_hour, n0_minutes, "
			+ "bl_auto_id, bl_auto_cd, n2_auto_id_value FROM system.accountability_parms";

	@SerializedName("n0_company_id") public String company;
	@SerializedName("n0_logo_id") public String logo;
	@SerializedName("n0_store_id") public String storeid;
	@SerializedName("n0_mode_id") public String mode;
	@SerializedName("bl_24h") public boolean mode24h;
	@SerializedName("n0_hour") public String hours;
	@SerializedName("n0_minutes") public String minutes;
	@SerializedName("bl_auto_id") public boolean autoid;
	@SerializedName("bl_auto_cd") public boolean autocd;
	@SerializedName("n2_auto_id_value") public String autoidvalue;
}
