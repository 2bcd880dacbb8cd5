package rtresponses;

/**
 * What the RT server answers when it has stored a fiscal document: the closure (Z) and document numbers,
 * the server's serial number, the store and till that sent it, and the signature printed on the receipt.
 */
public class CyviRelResponseSignature {

	private final String zNumber;
	private final String docNumber;
	private final String srtSerialID;
	private final String tokenSignature;
	private final int storeId;
	private final int posId;

	public CyviRelResponseSignature(String zNumber, String docNumber, String srtSerialID, String tokenSignature,
			int storeId, int posId) {
		this.zNumber = zNumber;
		this.docNumber = docNumber;
		this.srtSerialID = srtSerialID;
		this.tokenSignature = tokenSignature;
		this.storeId = storeId;
		this.posId = posId;
	}

	public String getzNumber() {
		return zNumber;
	}

	public String getDocNumber() {
		return docNumber;
	}

	public String getSrtSerialID() {
		return srtSerialID;
	}

	public String getTokenSignature() {
		return tokenSignature;
	}

	public int getStoreId() {
		return storeId;
	}

	public int getPosId() {
		return posId;
	}
}
