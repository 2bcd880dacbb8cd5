package peldeTra;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A receipt macro (row of promodef.macros): a method (sz_macro_type method) whose name is sz_macro_cmd.
 */
public class ElvisMacros {
	@SerializedName("sz_macro_type") public String sz_macro_type;
	@SerializedName("sz_macro_cmd") public String sz_macro_cmd;

	/** One macro by id. */
	@Expose (serialize=false, deserialize=false)
	public static String query_macros = "SELECT n0_id, sz_macro_type, sz_macro_cmd FROM promodef.macros "
			+ "WHERE n0_id = :<macros_id> AND dt_deleted_when IS NULL";
}
