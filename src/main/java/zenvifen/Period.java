package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * The open period read from system.periods (its dt_period as text, selected AS period).
 */
public class Period {
	@SerializedName("period") public String period;
}
