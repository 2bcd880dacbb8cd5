/*
 * One entry of the saldi_conting list: string codes and dates with float Totale and Residuo. The
 * capitalised names map to JSON keys spelled the same way.
 */
package zenvifen.dbot.models;

public class DBotSalesCnt {

    public String data_agg;
    public String cod_ini;
    public String alg;
    public String cod_el;
    public float Totale;
    public float Residuo;
    public String id;
    public String id_cont;
    public String data_inizio;
    public String data_fine;
    public String tipo_el;

}
