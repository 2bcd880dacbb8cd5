/*
 * Promotion figures for one processed row. Adds identifying codes, type strings and two boolean
 * flags to the inherited numeric totals.
 */
package zenvifen.dbot.models;

public class DBotInfoPromoElab extends DBotInfoPromo {
    //Extends parent
    public String id;
    public String cod_ini;
    public String cod_coll;
    public String tipo_promo;
    public String tipo_meccanica;
    public String tipo_elem;
    public boolean spalmatura;
    public boolean contingentata;

}
