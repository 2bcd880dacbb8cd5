/*
 * Plain public fields; quantity, amount and expiry date are all kept as strings.
 */
package peldeTra;

public class Carnet {
    public String quantity;
    public String amount;
    public String expDate;
    public boolean immediateConfirm;
}
