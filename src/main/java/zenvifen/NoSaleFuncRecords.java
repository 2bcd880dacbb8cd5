package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of an operator's function list, as the SET_FUNC query of SetNoSaleFunctions
 * selects it (system.no_sale_func rows and system.function_menu menus under these aliases).
 */
public class NoSaleFuncRecords {
	@SerializedName("menu") public String menu;
	@SerializedName("func") public String func;
	@SerializedName("fnum") public String fnum;
	@SerializedName("descr") public String descr;
	@SerializedName("image") public String image;
	@SerializedName("position") public String position;
	@SerializedName("defaultdescr") public String defaultdescr;
}
