/*
 * Builds the header section of an electronic invoice by filling a shared table of named fields
 * through Field.set. The static block defines each field once, in order. The constructor then
 * copies supplier data from IpaProperties and recipient, format, causale and invoice-reference
 * data from Customer and the arguments. After construction, callers in the package fill the rest
 * through setDocument, setCustomer, setPec, setSociounico and setBollo, each of which only writes
 * values into named fields.
 */
package beldeZo;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.IpaProperties;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

//######################################################################################
//                    F I L E     H E A D E R 
//######################################################################################
public class Header extends Section {
	
	/**
	 * Code lists passed as the last Field argument. valuesVersione serves both versione and
	 * formatoTrasmissione, and loadConfig fills both with the same FPA12 or FPR12 choice.
	 */
	static final String valuesRegimeFiscale                   [] = {"RF13","RF14","RF15","RF16","RF17","RF18","RF19"};
	static final String valuesTipoDocumento                   [] = {"TD01","TD02","TD03","TD04","TD05","TD06","TD20"};
	static final String valuesNumeroBollo                     [] = {"SI"};
	static final String valuesVersione                        [] = {"FPA12","FPR12"};
	static final String valuesSocioUnico                      [] = { "SU", "SM"};

	/**
	 * Static, so every Header points at this one map through flds. Because it is a LinkedHashMap,
	 * iterating it follows the order of the put calls below.
	 */
	static LinkedHashMap<String,Field> fields = new LinkedHashMap<String, Field>();
	static {

		// CedentePrestatore
		fields.put("destinatario"                    , new Field("Destinatario (PASOGEI se Pubblica Amm.)"              ,true ,"A" ,  7 ,   7,null));
		fields.put("codiceUfficioPA"                 , new Field("Codice Ufficio PA"          ,true ,"A" , -1 ,   7,null));
		fields.put("idPaeseForn"   	                 , new Field("IdPaese Forn"        ,true ,"A" ,  2 ,   2,null));
		fields.put("idCodiceIVAForn"  	             , new Field("IdCodice IVA Forn"    ,true ,"A" , -1 ,  28,null));
		fields.put("CodiceFiscaleForn"  	             , new Field("CodiceFiscale Forn"          ,true ,"A" , -1 ,  28,null));
		fields.put("denominazioneForn"			     , new Field("Denominazione Forn"  ,true ,"A" , -1 ,  80,null));
		
		fields.put("regimeFiscaleForn"		            , new Field("RegimeFiscale Forn"        ,true ,"A" ,  4 ,  4,valuesRegimeFiscale));
		fields.put("indirizzoForn"			                , new Field("Indirizzo Forn"  ,true ,"A" , -1 ,  60,null));
		fields.put("CAPForn"			                 , new Field("CAP Forn"            ,true ,"N" ,  5 ,   5,null));
		fields.put("comuneForn"		         	             , new Field("Comune Forn"        ,true ,"A" , -1 ,  60,null));
		fields.put("provinciaForn"		                 , new Field("Provincia Forn"    ,true ,"A" ,  2 ,   2,null));
		fields.put("EmailForn"                     , new Field("EmailForn"           ,false,"A" ,  1 , 200,null));
		fields.put("nazioneForn"			                 , new Field("Nazione Forn"        ,true ,"A" ,  2 ,   2,null));
		
		fields.put("ufficioREAForn"					, new Field("Ufficio REA Forn"  ,false,"A" ,  2 ,  2,null));
		fields.put("numeroREAForn"			         , new Field("Numero REA Forn"  ,false,"A" , -1 ,  20,null));
		fields.put("capitaleSocForn"			            , new Field("Capitale soc. Forn"  ,false,"F" ,  4 ,  15,null));

		// CessionarioCommittente
		fields.put("codiceFiscaleCliente"             , new Field("CodiceFiscale Cliente" ,true ,"A" , 11 , 16,null));
		
		fields.put("idPaeseCliente"			            , new Field("IdPaese Cliente" ,false,"A" ,  2,  2,null));
		fields.put("idCodiceIVACliente"		         , new Field("IdCodice IVA Cliente" ,false,"A" , -1, 28,null));

		fields.put("denominazioneCliente"			         , new Field("Denominazione Cliente" ,false,"A" , -1 , 80,null));
		fields.put("nome"              				    , new Field("Nome" ,false,"A" , -1 , 80,null));
		fields.put("cognome"			                    	, new Field("Cognome" ,false,"A" , -1 ,80,null));
		fields.put("indirizzoCliente"			         , new Field("Indirizzo Cliente" ,true ,"A" , -1 ,  60,null));
		fields.put("CAPCliente"              				    , new Field("CAP Cliente" ,true ,"N" ,  5,   5,null));
		fields.put("comuneCliente"			         , new Field("Comune" ,true ,"A" , -1 , 60,null));
		fields.put("provinciaCliente"			        , new Field("Provincia Cliente",true ,"A" , -1 , 60,null));
		fields.put("nazioneCliente"			         , new Field("Nazione Cliente" ,true ,"A" ,  2 ,  2,null));

		// DatiGeneraliDocumento
		
		fields.put("tipoDocumento"			         , new Field("TipoDocumento" ,true ,"A" ,  4 ,  4, valuesTipoDocumento));
		fields.put("numeroDocumento"			         , new Field("Numero Documento" ,true ,"A" , -1 , 20, null));
	   // This field is never set from the constructor; setDocument fills it from a Date through
	   // Field.dForm.
	   fields.put("dataDocumento"			                	 , new Field("Data Documento"                      ,true ,"D" , -1 , -1,null));
		fields.put("divisa"			                   , new Field("Divisa" ,true ,"A" ,  3 ,  3,null));
		
		fields.put("numeroBollo"			                  , new Field("Numero Bollo" ,false,"A" ,  2 ,  3,valuesNumeroBollo));
		fields.put("importoBollo"			              , new Field("Importo Bollo" ,false,"F" ,  2 , 15,null));
		
		//Altri
		fields.put("versione"                         , new Field("Versione"      ,true ,"A" ,  5 ,  5 ,valuesVersione));
		fields.put("formatoTrasmissione"                , new Field("Formato Trasmissione"     ,true ,"A" ,  5 ,  5, valuesVersione));
		fields.put("codiceDestinatario"  		        , new Field("Codice Destinatario"  ,true ,"A" ,  7 ,  7 ,null));
		fields.put("causale"                          , new Field("Causale"      ,true ,"A" ,  5 ,10 ,null));
		fields.put("PECDestinatario"			        , new Field("PEC Destinatario" ,false ,"A" ,  7 ,256 ,null));
		fields.put("cessionarioIndirizzo",new Field("Stabile Organizzazione del cessionario: Indirizzo",false,"A",-1,60,null));
		fields.put("cessionarioCAP",new Field("Stabile Organizzazione del cessionario: CAP",false,"N",5,5,null));
		fields.put("cessionarioComune",new Field("Stabile Organizzazione del cessionario: Comune",false,"A",-1,60,null));
		fields.put("cessionarioProvincia",new Field("Stabile Organizzazione del cessionario: Provincia",false,"A",2,2,null));
		fields.put("cessionarioNazione",new Field("Stabile Organizzazione del cessionario: Nazione",false,"A",2,2,null));
		fields.put("cessionarioIdPaese",new Field("Rappresentante Fiscale del cessionario: IdPaese",false,"A",2,2,null));
		fields.put("cessionarioIdCodice",new Field("Rappresentante Fiscale del cessionario: IdCodice",false,"A",-1,28,null));
		fields.put("cessionarioDenominazione",new Field("Rappresentante Fiscale del cessionario: Denominazione",false,"A",-1,80,null));
		fields.put("socioUnico",new Field("SocioUnico",false,"A",-1,2,valuesSocioUnico));
		
		// loadConfig writes causale text through the indexed Field.set on the key "causale", not
		// through these numbered keys directly.
		fields.put("causale1",new Field("Causale",false,"A",1,200,null));
		fields.put("causale2",new Field("Causale (2)",false,"A",1,200,null));
		fields.put("causale3",new Field("Causale (3)",false,"A",1,200,null));
		fields.put("causale4",new Field("Causale (4)",false,"A",1,200,null));
		fields.put("causale5",new Field("Causale (5)",false,"A",1,200,null));
		fields.put("causale6",new Field("Causale (6)",false,"A",1,200,null));
		fields.put("causale7",new Field("Causale (7)",false,"A",1,200,null));
		fields.put("causale8",new Field("Causale (8)",false,"A",1,200,null));
		fields.put("causale9",new Field("Causale (9)",false,"A",1,200,null));
		fields.put("causale10",new Field("Causale (10)",false,"A",1,200,null));
		// The two RiferimentoFattura entries are filled only when the constructor gets a non-null
		// invoice reference number or date.
		fields.put("mailToPDF",new Field("MailTo PDF",false,"A",1,200,null));
		fields.put("TelefonoForn",new Field("TelefonoForn",false,"A",1,200,null));
		fields.put("RiferimentoFatturaNumero",new Field("RiferimentoFatturaNumero",false,"A",-1,200,null));
		fields.put("RiferimentoFatturaData",new Field("RiferimentoFatturaData",false,"A",-1,200,null));
		
	}

    /**
     * Assigns the static definitions to the inherited flds before loadConfig, because every
     * Field.set call there works on this section by key.
     */
    public Header(Customer cust,IpaProperties ipa, String invRefNumber, String invRefDate, List<String> conaiList, String nota) throws Exception {
    	flds = fields;
    	loadConfig(cust, ipa, invRefNumber, invRefDate,  conaiList,  nota ); 
    }
    
    /**
     * Sets the recipient name, supplier data, format codes, causale lines and optional invoice
     * reference, in that order. Throws a NullPointerException if cust, ipa or conaiList is null.
     */
    private void loadConfig(Customer cust,IpaProperties ipa, String invRefNumber, String invRefDate, List<String> conaiList, String nota) throws Exception {
    	
    	if (cust.bl_is_pa){        // Pubblica Amministrazione
    		Field.set(this, "destinatario"       ,ipa.destinatario );
    	} else {    // Privato (azienda o persona fisica)
    		// A name made only of spaces counts as missing because of the trim, so the person's
    		// name is used instead.
    		if (cust.sz_company_name != null && !cust.sz_company_name.trim().isEmpty()) {
    			BaseElvis.logger.info("Company CASE: " + cust.sz_company_name);
    			Field.set(this, "destinatario"       ,cust.sz_company_name );
    		} else {
    			BaseElvis.logger.info("Normal CASE: " + cust.sz_first_name +" " + cust.sz_last_name);
    			// String concatenation turns a null part into the text "null", so a missing first
    			// name gives "null" followed by the last name.
    			Field.set(this, "destinatario"       ,cust.sz_first_name +" " + cust.sz_last_name);
    		}
    	}
    	
		
    	// Supplier data comes only from IpaProperties, so it is the same for every customer.
    	Field.set(this,    "idPaeseForn"               ,ipa.idPaeseForn     );
    	Field.set(this,    "idCodiceIVAForn"           ,ipa.idCodiceIVAForn );
    	Field.set(this,    "CodiceFiscaleForn"         ,ipa.codiceFiscaleForn);
    	Field.set(this,    "denominazioneForn"         ,ipa.denominazioneForn );
    	Field.set(this,    "regimeFiscaleForn"         ,ipa.regimeFiscaleForn );
    	Field.set(this,    "indirizzoForn"             ,ipa.indirizzoForn     );
    	Field.set(this,    "CAPForn"                   ,ipa.CAPForn           );
    	Field.set(this,    "comuneForn"                ,ipa.comuneForn        );
    	Field.set(this,    "provinciaForn"             ,ipa.provinciaForn     );
    	Field.set(this,    "nazioneForn"               ,ipa.nazioneForn       );
    	Field.set(this,    "ufficioREAForn"            ,ipa.ufficioREAForn    );
    	Field.set(this,    "numeroREAForn"             ,ipa.numeroREAForn     );
    	Field.set(this,    "capitaleSocForn"           ,ipa.capitaleSocForn   );
    	Field.set(this,    "socioUnico"                ,ipa.socioUnico        );
    	Field.set(this,    "divisa"                    ,ipa.divisa            );
    	Field.set(this,    "TelefonoForn"              ,ipa.TelefonoForn      );
    	Field.set(this,    "EmailForn"                 ,ipa.EmailForn         );
    	
    	
		// The customer's public-administration flag alone picks the code: true gives FPA12, false
		// gives FPR12.
		Field.set(this, "versione"                    ,cust.bl_is_pa?"FPA12":"FPR12" );
		Field.set(this, "formatoTrasmissione"           ,cust.bl_is_pa?"FPA12":"FPR12");
		Field.set(this, "codiceDestinatario"  		,cust.sz_sdi_code );
		BaseElvis.logger.info("AFTER cust.sz_sdi_code : "+cust.sz_sdi_code);
		
		// With conai entries, entry i goes to causale index i. For example, two entries fill
		// indexes 0 and 1, and nota goes to index 6. With seven or more entries, nota replaces the
		// entry written at index 6.
		if (conaiList .size()>0){
			for (int i = 0; i < conaiList .size(); i++) {  // un rigo per ogni conai!
				Field.set(this, "causale"                     ,i,conaiList.get(i));
			}
			if (nota != null){      // se c'e' ci mette la nota
				Field.set(this, "causale"                     ,6 ,nota);
			}
		}else {
			
			// Without conai entries, index 0 always reads VENDITA and index 1 gets nota, even when
			// nota is null.
			Field.set(this, "causale"                     ,0 ,"VENDITA");
			Field.set(this, "causale"                     ,1 ,nota);
		}
		
		// riferimento alla fattura, se presente (data da gg/mm/aaaa a aaaa-mm-gg)
		if (invRefNumber != null){
			Field.set(this, "RiferimentoFatturaNumero" ,invRefNumber);
		}
		if (invRefDate != null){
			// The date must have at least three parts split on "/", or indexing arr[2] throws
			// ArrayIndexOutOfBoundsException. "dd/mm/yyyy" becomes "yyyy-mm-dd", and only the day
			// part is trimmed.
			String arr[] = invRefDate.split("/");
			Field.set(this, "RiferimentoFatturaData" ,arr[2]+"-"+arr[1]+"-"+arr[0].trim());
		}
		
    }
    
    /**
     * Fills the document type, number and date, with the date formatted through Field.dForm. It
     * can run any time after construction.
     */
    void setDocument(String tipo, String numero, Date date) throws Exception{
		Field.set(this, "tipoDocumento"               ,tipo);
		Field.set(this, "numeroDocumento"             ,numero);
		Field.set(this, "dataDocumento"               ,Field.dForm.format(date));
    }
	
    /**
     * Takes the company name, first name, last name and province from cust rather than from the
     * string arguments; the other fields come from the arguments. Each value is logged before it
     * is set.
     */
    void setCustomer(String codiceUfficioPA, String codFisc, String pIva, String indirizzo, String CAP, String comune, String nazione, String idPaese,String provincia, Customer cust) throws Exception{
		BaseElvis.logger.info("!!!SONO DENTRO  set Customer");
		BaseElvis.logger.info("codiceUfficioPA: "+codiceUfficioPA);
		Field.set(this, "codiceUfficioPA"              ,codiceUfficioPA);
		BaseElvis.logger.info("denominazioneCliente: "+cust.sz_company_name);	
		Field.set(this, "denominazioneCliente"        ,cust.sz_company_name);    
		BaseElvis.logger.info("nome: "+cust.sz_first_name);
		Field.set(this, "nome"        ,cust.sz_first_name);                  
		BaseElvis.logger.info("cognome: "+cust.sz_last_name);  
		Field.set(this, "cognome"        ,cust.sz_last_name);
		BaseElvis.logger.info("codiceFiscaleCliente: "+codFisc);
		Field.set(this, "codiceFiscaleCliente"        ,codFisc);
		BaseElvis.logger.info("idCodiceIVACliente: "+pIva);
		Field.set(this, "idCodiceIVACliente"        ,pIva);
		
		BaseElvis.logger.info("indirizzoCliente: "+indirizzo);
		// Truncates to 60 characters, the same upper figure as in the indirizzoCliente definition.
		// A null indirizzo throws a NullPointerException here.
		if (indirizzo.length()>60){
			indirizzo=indirizzo.substring(0, 60);
		}
		Field.set(this, "indirizzoCliente"        ,indirizzo);       
		BaseElvis.logger.info("CAPCliente: "+CAP);
		Field.set(this, "CAPCliente"        ,CAP);       
		BaseElvis.logger.info("comuneCliente: "+comune);
		Field.set(this, "comuneCliente"        ,comune);      
		BaseElvis.logger.info("nazioneCliente: "+nazione);
		Field.set(this, "nazioneCliente"        ,nazione);
		BaseElvis.logger.info("idPaeseCliente: "+idPaese);
		Field.set(this, "idPaeseCliente"        ,idPaese);
		BaseElvis.logger.info("provinciaCliente: "+cust.sz_provincia);
		Field.set(this, "provinciaCliente"        ,cust.sz_provincia);
		
		
	}
//-----------------------------------------------------------------    	
	  void setPec(String pec) throws Exception {  
	    	// Any value under 8 characters, or null, is replaced by eight zeros. For example,
	    	// "abc" becomes "00000000", while an address of 8 or more characters is kept as given.
	    	if(pec==null || pec.length()<8){
	    		Field.set(this, "PECDestinatario"              ,"00000000");
	    		
	    	}else{
	    		Field.set(this, "PECDestinatario"              ,pec);
	    	}
	    	
		}
	  
	  
	  /**
	   * Valori dei campi possibili:
		<SocioUnico>SU</SocioUnico>
		<SocioUnico>SM</SocioUnico>
	   */
	  void setSociounico(String sociounico) throws Exception {  
		  // Writes an empty string, replacing the socioUnico value loadConfig copied from ipa.
		  Field.set(this, "socioUnico","");  
	  }
	  
	  void setBollo(float invoiceSeal) throws Exception {  

			// "SI" is the only entry in valuesNumeroBollo. The "," flag in the format pattern also
			// adds grouping separators for amounts of a thousand or more, and those separators
			// pass through the replace too.
			Field.set(this, "numeroBollo"              ,"SI");
			// The amount is formatted with two decimals under BeldeZo.MyLocale, then every
			// comma becomes a dot. With a comma-decimal locale, 2 gives "2,00" and then "2.00".
			Field.set(this, "importoBollo"              , String.format(BeldeZo.MyLocale, "%,.2f", invoiceSeal).replace(",", ".")  );
    	
		}

}
