package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * One row of system.msg: a language text by its id.
 */
public class MsgRec {
	@SerializedName("n0_id") public Integer id;
	@SerializedName("sz_message") public String msg;
}
