package zenvifen;

import com.google.gson.annotations.SerializedName;

import zenvifen.authgroup.AuthGroup;

/**
 * The flags of one row of system.no_sale_func, and the authorization group that must confirm it
 * (set by OperatorLogIn from system.assign_funcs_users_groups).
 */
public class NoSaleFuncFlags {
	@SerializedName("n0_func_number") public int n0_func_number;
	@SerializedName("sz_command") public String sz_command;
	@SerializedName("bl_allwd_x_in_progr") public boolean bl_allwd_x_in_progr;

	public AuthGroup authGroup;
}
