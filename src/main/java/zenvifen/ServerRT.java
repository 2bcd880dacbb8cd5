package zenvifen;

import Iorb.Defines;

import Sam.Parms;

import cyvirel.CyviRelAdapter;
import cyvirel.RTFiscalDocument;

import rtexceptions.CyviRelDBException;
import rtexceptions.CyviRelException;
import rtexceptions.CyviRelException.ExceptionType;
import rtexceptions.CyviRelNotInitializedException;
import rtexceptions.CyviRelTypeUnknownException;

import rtresponses.CyviRelResponseSignature;

/**
 * SAM's link to the till's RT server (the fiscal "server RT" that stores and signs each fiscal
 * document), of the type the session reports (getCyviRelType, the setting Parms.cyviRelType; "NONE" =
 * no server, and then none is made). The types are those of Iorb.Defines, NCR and EPSON; any other is
 * refused as unknown (PrinterEvent then goes on as a till without RT). The link is the server's
 * cyvirel adapter, opened for this till (Parms.zreadStoreId, Parms.deviceId): while it is not open,
 * storing reports NotOpened (the caller opens it again with initializeServer and retries once), and
 * getECR / getDailyAmount report it not initialized.
 */
public class ServerRT {

	private final String type;
	private CyviRelAdapter adapter;

	public ServerRT(String type) throws CyviRelException {
		if (!Defines.SRT_NCR.equalsIgnoreCase(type) && !Defines.SRT_EPSON.equalsIgnoreCase(type)) {
			throw new CyviRelTypeUnknownException(type);
		}
		this.type = type.toUpperCase();
		initializeServer(false);
	}

	/** Opens the link (again, when force is set); a link that cannot be opened is logged and stays closed. */
	public synchronized void initializeServer(boolean force) throws CyviRelException {
		if (adapter != null && !force) {
			return;
		}
		adapter = null;
		try {
			adapter = new CyviRelAdapter(type, Parms.zreadStoreId, Parms.deviceId);
			BaseElvis.logger.info("RT server " + type + " opened, ECR " + adapter.getECR());
		} catch (CyviRelException e) {
			BaseElvis.logger.warning("RT server " + type + " not opened: " + e.getMessage());
		}
	}

	public CyviRelResponseSignature storeFiscalDocument(RTFiscalDocument doc) throws CyviRelException {
		CyviRelAdapter link = adapter;
		if (link == null) {
			throw new CyviRelException(ExceptionType.NotOpened, "RT server " + type + " not opened");
		}
		return link.storeFiscalDocument(doc);
	}

	/** Id of the till at the RT server. */
	public String getECR() throws CyviRelNotInitializedException, CyviRelDBException {
		return opened().getECR();
	}

	/** Amount of the documents the server stored today for this till, in cents. */
	public String getDailyAmount() throws CyviRelNotInitializedException, CyviRelDBException {
		return String.valueOf(opened().getDailyAmount());
	}

	private CyviRelAdapter opened() throws CyviRelNotInitializedException {
		CyviRelAdapter link = adapter;
		if (link == null) {
			throw new CyviRelNotInitializedException("RT server " + type + " not opened");
		}
		return link;
	}
}
