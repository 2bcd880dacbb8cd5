/*
 * Plain holder of twenty public String properties, all named after the fields read by code that
 * uses this class. Instances are filled field by field, and setIpaProperties overwrites every one
 * of them from another instance.
 */
package zenvifen;

public class IpaProperties {
	public String destinatario;
	public String idPaeseForn;
	public String idCodiceIVAForn;
	public String denominazioneForn;
	public String regimeFiscaleForn;
	public String indirizzoForn;
	public String CAPForn;
	public String comuneForn;
	public String nazioneForn;
	public String ufficioREAForn;
	public String numeroREAForn;
	public String capitaleSocForn;
	public String socioUnico;
	public String divisa;
	public String versione;
	public String formatoTrasmissione;
	public String TelefonoForn;
	public String EmailForn;
	public String provinciaForn;
	public String codiceFiscaleForn;

	/**
	 * Copies all twenty fields, so afterwards both objects refer to the same String values; since
	 * String is immutable, later reassigning a field on either object does not affect the other. A
	 * null argument throws NullPointerException.
	 */
	public void setIpaProperties(IpaProperties ipa){
		this.destinatario = ipa.destinatario;
		this.idPaeseForn = ipa.idPaeseForn;
		this.idCodiceIVAForn = ipa.idCodiceIVAForn;
		this.denominazioneForn = ipa.denominazioneForn;
		this.regimeFiscaleForn = ipa.regimeFiscaleForn;
		this.indirizzoForn = ipa.indirizzoForn;
		this.CAPForn = ipa.CAPForn;
		this.comuneForn = ipa.comuneForn;
		this.nazioneForn = ipa.nazioneForn;
		this.ufficioREAForn = ipa.ufficioREAForn;
		this.numeroREAForn = ipa.numeroREAForn;
		this.capitaleSocForn = ipa.capitaleSocForn;
		this.socioUnico = ipa.socioUnico;
		this.divisa = ipa.divisa;
		this.versione = ipa.versione;
		this.formatoTrasmissione = ipa.formatoTrasmissione;
		this.TelefonoForn = ipa.TelefonoForn;
		this.EmailForn = ipa.EmailForn;
		this.provinciaForn = ipa.provinciaForn;
		this.codiceFiscaleForn = ipa.codiceFiscaleForn;
	}
}
