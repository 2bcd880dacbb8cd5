package peldeTra;

/**
 * One denomination sent to the Glory cash machine through JHIM (jhim.Glory reads these keys):
 * currency, device, face value, pieces and status, all as text.
 */
public class DenominationType {
	public String localCc;
	public String localDevid;
	public String localFv;
	public String localPiece;
	public String localStatus;
}
