/*
 * JAXB binding for a PrenotazioneLineItemAddResult element. It has the same header numbers, flags,
 * nested Response, Premi list and quality flags as PrenotazioneFinishResult, and adds Coupons.
 * Each field binds to the tag with exactly its name, and primitive fields stay 0 or false when
 * their element is absent.
 */
package zenvifen.ditech.models;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PrenotazioneLineItemAddResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class PrenotazioneLineItemAddResult {
	@XmlElement
	public int	Id,
				PuntoVendita,
				NumeroCassa,
				NumeroScontrino;
	
	/**
	 * JAXB maps java.util.Date to xsd:dateTime by default, so Ora expects text in that format.
	 */
	@XmlElement
	public Date	Ora;
	
	@XmlElement
	public int CodiceOperatore;
	
	@XmlElement
	public String CodiceTessera;
	
	@XmlElement
	public int Totale;
	
	@XmlElement
	public int	NumeroBattute;
	
	@XmlElement
	public String CodiceProvenienza;
	
	@XmlElement
	public boolean	Fattura,
					Fidelity,
					MassMarketing,
					Quadratura,
					EsenteIVA,
					Annullato,
					Reso;
	
	@XmlElement
	public int	LivelloCertificazione;
	
	@XmlElement
	public boolean	StatoAlimentazione;
	
	@XmlElement
	public String	TipoDocumento;
	
	@XmlElement
	public int	ProgressivoScrittura;
	
	@XmlElement
	public boolean FlgScontrinoSelfScanning;
	
	@XmlElement
	public Response Response;
	
	/**
	 * Coupons is a reference type, so it stays null when the element is absent or nil.
	 */
	@XmlElement(nillable = true)
	public Coupons Coupons;
	
	@XmlElement
	public String RequestId;
	
	@XmlElement
	public int	TesseraId,
				PuntoVenditaId;
	
	@XmlElement
	public boolean	FlagScontrinoReso;
	
	@XmlElement
	public String DataScontrinoPerReso;
	
	@XmlElement
	public int	NumeroCassaReso,
				NumeroScontrinoReso;
	
	@XmlElement
	public Premi Premi;
	
	@XmlElement
	public boolean	IsGoodForQuality,
					IsBloccante;
}
