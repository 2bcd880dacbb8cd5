package beldeZo;

//######################################################################################
//                   PFRecord6
//######################################################################################
public class PFRecord6 {

    /**
     * Unlike PFRecord1 to PFRecord3, this record has no num_doc or data_doc fields.
     */
    public String cod_negozio;
    public String tipo_doc;     // tipo documento
    public String cod_cust;     // codice destinatario
    public String rag_soc;      // ragione sociale cliente
    public String ind_cust;     // indirizzo cliente
    public String cap_cust;     // cap
    public String loc_cust;     // localita
    public String com_cust;     // nome comune
    public String prov_cust;    // provincia
    public String piva_cust;    // partita IVA
    public String cfisc_cust;   // codice fiscale 

    
}
