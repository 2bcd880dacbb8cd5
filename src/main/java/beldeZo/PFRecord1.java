package beldeZo;

//######################################################################################
//                   PFRecord1
//######################################################################################
public class PFRecord1 {
    
    /**
     * All fields are Strings, dates included, so nothing is parsed or checked here. The first six
     * fields repeat in PFRecord2 and PFRecord3.
     */
    public String cod_negozio;              // codice negozio
    public String tipo_doc;                 // tipo documento
    public String test_doc;                 // test / reale
    public String num_doc;                  // numero fattura
    public String desi_doc;                 // descrizione del documento
    public String data_doc;                 // data documento
    
    public String cod_cust;                 // codice destinatario
    public String cod_pag;
    public String mod_pag;


    public String piva_cust;            // Partita IVA cliente
    public String cfisc_cust;           // Codice Fiscale cliente

    
}
