/*
 * One balance entry of a fidelity card; every field, including the amounts, is kept as a string.
 */
package zenvifen.dbot.models;

public class DBotSales {
	
	public String cod_ini;
	public String saldo;
	public String cumulato;
	public String speso;
	public String data;
	public String tipo_montante;
	public String usr_agg;
	public String data_corrente;
	
	

}
