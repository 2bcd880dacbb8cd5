package zenvifen.locale;

/** The cash currency of a store, as LanguageHandler.getCurrencyForStore selects it. */
public class CurrencyInfo {

	public String name;
	public String symbol;
	public String description;
	public int decimalsAmount;
}
