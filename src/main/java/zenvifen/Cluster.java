package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * A customer cluster (segment) as the loyalty host names it.
 */
public class Cluster {
	@SerializedName("n0_id") public int n0_id;
	@SerializedName("sz_host_code") public String sz_host_code;
	@SerializedName("sz_host_rs") public String sz_host_rs;
}
