/*
 * One payment entry in a reply footer, with tender, code, a float amount and a row id.
 */
package zenvifen.dbot.models;

public class DBotPayments {

	public String tender;
    public String cod;
    public float valore;
    public String idRiga;

}
