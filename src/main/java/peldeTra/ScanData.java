/*
 * Holds one scanned entry: its data, quantity and scanned flag.
 */
package peldeTra;

public class ScanData {

    public String Data;
    public int Qty;
    public boolean Scanned;
}
