/*
 * Receipt body that sendReceiptClosing posts. The constructor sets all ten fields in parameter
 * order, and Gson writes each field name as its JSON key, so renaming a field changes what is
 * sent.
 */
package zenvifen.dbot.models;

public class DBotReqReceipt {
	
	public String idOrdine;
	public String cassa;
	public String operatore;
	public float totScontrino;
	public String numScontrino;
	public String dataOraEmissione;
	public String pdv;
	/**
	 * An int, so it is sent as a JSON number, not as a boolean.
	 */
	public int flgCtrlQualita;
	public String noteCtrlQualita;
	public String uniqueId;

	public DBotReqReceipt(String idOrdine, String cassa, String operatore, float totScontrino, String numScontrino, String dataOraEmissione, String pdv, int flgCtrlQualita,
			String noteCtrlQualita, String uniqueId){
		this.idOrdine = idOrdine;
		this.cassa = cassa;
		this.operatore = operatore;
		this.totScontrino = totScontrino;
		this.numScontrino = numScontrino;
		this.dataOraEmissione = dataOraEmissione;
		this.pdv = pdv;
		this.flgCtrlQualita = flgCtrlQualita;
		this.noteCtrlQualita = noteCtrlQualita;
		this.uniqueId = uniqueId;
	}
}
