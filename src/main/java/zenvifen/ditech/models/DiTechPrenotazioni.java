/*
 * Plain booking record with no JAXB annotations. The receipt number and total are long, and the
 * outcome is held in a ResponseCommonData.
 */
package zenvifen.ditech.models;

public class DiTechPrenotazioni {
	public String	
		requestId,
		codiceTessera,
		puntoVendita,
		//Scontrino
		
		codiceOperatore,
		ora,
		listaPrenotazioneId;
		
	public int numeroCassa;
	
	public boolean annullato;
	
	public long	numeroScontrino,
				totale;
	
	public Premio[] premi;
	
	public ResponseCommonData response;
}
