package zenvifen.dbot.models;

import java.util.ArrayList;

/**
 * One processed row of a Process reply. Gson maps fields by exact name, so renaming a field stops
 * it from being filled.
 */
public class DBotProcessedRows {
    //Prodotto
    /*Cod Posizione	*/public String id;
    /*Codice Articolo	*/public String cod;
    /*Quantita	*/public int qta;
    /*UID	*/public String uid;
    /*Tipo	*/public String tipo;
    /*EAN	*/public String ean;
    /*Descrizione	*/public String descr;
    /*Prezzo Lordo	*/public float prezzo_lordo;
    /*Prezzo Netto	*/public float prezzo_netto;

    /**
     * Promotions applied to this row. Null when the reply omits the key.
     */
    public ArrayList<DBotInfoPromoElab> info_promo_elab;
	
    /*Iva	*/public int iva;
    /*Cod.Iva	*/public String cod_iva;
    /*Prezzo Netto Elaborato	*/public float prezzo_netto_elaborato;
    /*Stato	*/public String stato;

}
