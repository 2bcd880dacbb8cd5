package beldeZo;

//######################################################################################
//                   PFRecord2
//######################################################################################
public class PFRecord2 {
    
    public String cod_negozio;              // codice negozio
    public String tipo_doc;                 // tipo documento
    public String test_doc;                 // test / reale
    public String num_doc;                  // numero fattura
    public String desi_doc;                 // descrizione del documento
    public String data_doc;                 // data documento
    
    /**
     * The tax amounts are kept as Strings, so their format is whatever the producer writes;
     * nothing here parses or checks them.
     */
    public String cod_iva;                  // codice iva
    public String art_iva;
    public String comm_iva;
    public String imponib_iva;				// imponibile iva
    public String imposta_iva;				// imposta iva

    
}
