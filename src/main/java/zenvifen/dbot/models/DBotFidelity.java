/*
 * Card holder data in a process reply: personal details as strings, plus cluster, DBotSales and
 * DBotSalesCnt lists filled from JSON.
 */
package zenvifen.dbot.models;

import java.util.ArrayList;

public class DBotFidelity {
	
	public String cod_tes;
	public String nome;
	public String cognome;
	public String data_nascita;
	public String attiva;
	public ArrayList<DBotCluster> cluster;
	public ArrayList<DBotSales> saldi;
	public ArrayList<DBotSalesCnt> saldi_conting;

}
