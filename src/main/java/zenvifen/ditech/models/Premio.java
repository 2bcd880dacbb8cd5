/*
 * JAXB binding for one Premio element. Field access maps each public field to the child element
 * with exactly its name. Primitive fields keep their Java defaults, 0 or false, when their element
 * is absent, so a missing value cannot be told apart from an explicit zero or false.
 */
package zenvifen.ditech.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Premio")

@XmlAccessorType(XmlAccessType.FIELD)
public class Premio {
	@XmlElement
	public String	CodiceCollection,
					CodiceEANPremio,
					CodicePremio,
					DescrizionePremio,
					CodiceArticolo,
					TipoMontantePremio;
	
	/**
	 * These are declared boolean, so the element text has to be true or false to bind; nillable
	 * cannot make a primitive null.
	 */
	@XmlElement(nillable = true)
	public boolean	DataInizio,
					DataInFine;
	@XmlElement
	public int	NumeroPremi,
				MontantiPunti,
				MontantiSconti;
	
	@XmlElement
	public String	Integrazione,
					CodiceCausale;
	
	@XmlElement
	public int	TipoPremio;
	
	@XmlElement
	public boolean	ScaricaPunti;
	
	@XmlElement
	public String	Erogazione,
					Prenotazione;
	
	@XmlElement
	public int	Ripetibilita;
	
	@XmlElement
	public String	ClusterRS,
					Cluster;
	
	/**
	 * Seven flags, one per day name. The third name contains ì, so its XML tag must use that
	 * character for the field to bind.
	 */
	@XmlElement
	public boolean	Lunedi,
					Martedi,
					Mercoledì,
					Giovedi,
					Venerdi,
					Sabato,
					Domenica;
	
	
	@XmlElement
	public int	Cliente,
				CodiceVeloce,
				FlgTipoUsoCoupon;
	
	@XmlElement
	public String	CodiceEANScheda;
	
	@XmlElement
	public int	ProgressivoCassa;
	
	@XmlElement
	public long	ProgressivoPremio;
	
	
	/**
	 * These are long primitives, so an absent element reads as 0 rather than null.
	 */
	@XmlElement(nillable = true)
	public long	OraInizio,
				OraFine;
		
	@XmlElement
	public String RepartoCassa;
	@XmlElement
	public String IVACodice;
	
	@XmlElement
	public String TipoPromozione;
	@XmlElement
	public int MontantiPuntiSenzaContributo;
	
	@XmlElement
	public String TipoCollection;
	@XmlElement
	public boolean InvioInCassa;
	
	@XmlElement
	public String TipoRecord,
					CodiceLotto,
					ProvenienzaMov,
					ModalitaPagContr,
					CodArtContributo,
					CodEANContributo;
	
	/**
	 * These identifiers are long, while ProgressivoCassa and most other counters here are int.
	 */
	@XmlElement
	public long	PremioId,
				RegolaId,
				CollectionId;
	
	@XmlElement
	public boolean EmitCouponInPrenotazione;
}
