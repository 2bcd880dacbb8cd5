package peldeTra;

import java.util.Map;

/**
 * The content of one location of the Gunnebo cash machine (F, B, A, S) in one currency, as the
 * machine's inventory reports it: pieces by denomination.
 */
public class LocationCurrency {
    private String location;
    private String currency;
    private Map<String, Integer> amounts;

    public String getLocation() {
        return location;
    }

    public String getCurrency() {
        return currency;
    }

    public Map<String, Integer> getAmounts() {
        return amounts;
    }

    @Override
    public String toString() {
        return "LocationCurrency{location=" + location + ", currency=" + currency + ", amounts=" + amounts + '}';
    }
}
