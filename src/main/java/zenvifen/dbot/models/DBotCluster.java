/*
 * Holds four string fields for one entry of a fidelity reply's cluster list.
 */
package zenvifen.dbot.models;

public class DBotCluster {
	public String rs;
	public String codice;
	public String descrizione;
	public String pdv;
}
