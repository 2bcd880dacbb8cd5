package beldeZo;

//######################################################################################
//                   PFRecord3
//######################################################################################
public class PFRecord3 {
    
    public String cod_negozio;              // codice negozio
    public String tipo_doc;                 // tipo documento
    public String test_doc;                 // test / reale
    public String num_doc;                  // numero fattura
    public String desi_doc;                 // descrizione del documento
    public String data_doc;                 // data documento
    
    /**
     * The totals are kept as Strings, so any number format or rounding comes from whoever fills
     * this record.
     */
    public String tot_doc;                  // totale del documento
    public String tot_a_pag;                // totale a pagare
    public String imp_pag;

    
}
