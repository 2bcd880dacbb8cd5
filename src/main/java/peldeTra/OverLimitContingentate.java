package peldeTra;

import com.google.gson.annotations.SerializedName;

/**
 * A rationed offer whose limit was reached: its initiative's description and how many items went
 * undiscounted.
 */
public class OverLimitContingentate {
	@SerializedName("initiative") public String initiative;
	@SerializedName("howmany") public String howmany;
}
