/*
 * Wraps a String-keyed map of LocationCurrency values. The constructor and setter keep the
 * caller's map object itself, so later changes to it show through getData and toString.
 */
package peldeTra;

import java.util.Map;

public class DataMap {
    private Map<String, LocationCurrency> data;

    public DataMap(Map<String, LocationCurrency> data) {
        this.data = data;
    }

    public Map<String, LocationCurrency> getData() {
        return data;
    }

    public void setData(Map<String, LocationCurrency> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "DataMap{" +
                "data=" + data +
                '}';
    }
}
