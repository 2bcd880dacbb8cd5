package zenvifen;

import cyvirel.RTFiscalDocument;

import rtexceptions.CyviRelDBException;
import rtexceptions.CyviRelException;
import rtexceptions.CyviRelException.ExceptionType;
import rtexceptions.CyviRelNotInitializedException;
import rtexceptions.CyviRelTypeUnknownException;

import rtresponses.CyviRelResponseSignature;

/**
 * SAM's link to the till's RT server (the fiscal "server RT" that stores and signs each fiscal
 * document), of the type the session reports (getCyviRelType; "NONE" = no server, and then none is
 * made). The only type the code names is NCR, and the code base holds no protocol for talking to such
 * a server: every other type is refused as unknown (PrinterEvent then goes on as a till without RT),
 * and an NCR link cannot be opened, so storing reports NotOpened (the caller retries once after
 * initializeServer, then prints without signature), and getECR / getDailyAmount report it not
 * initialized.
 */
public class ServerRT {

	private final String type;
	private boolean opened = false;
	private String ecr = "";
	private long dailyAmount = 0;

	public ServerRT(String type) throws CyviRelException {
		if (!"NCR".equalsIgnoreCase(type)) {
			throw new CyviRelTypeUnknownException(type);
		}
		this.type = type;
		initializeServer(false);
	}

	/** Opens the link (again, when force is set). */
	public void initializeServer(boolean force) throws CyviRelException {
		if (opened && !force) {
			return;
		}
		opened = false;
		BaseElvis.logger.warning("RT server " + type + ": no connection available from this till");
	}

	public CyviRelResponseSignature storeFiscalDocument(RTFiscalDocument doc) throws CyviRelException {
		if (!opened) {
			throw new CyviRelException(ExceptionType.NotOpened, "RT server " + type + " not opened");
		}
		throw new CyviRelException(ExceptionType.Sending, "RT server " + type + " did not answer");
	}

	/** Id of the till at the RT server. */
	public String getECR() throws CyviRelNotInitializedException, CyviRelDBException {
		checkOpened();
		return ecr;
	}

	/** Amount of the documents the server stored today, in cents. */
	public String getDailyAmount() throws CyviRelNotInitializedException, CyviRelDBException {
		checkOpened();
		return String.valueOf(dailyAmount);
	}

	private void checkOpened() throws CyviRelNotInitializedException {
		if (!opened) {
			throw new CyviRelNotInitializedException("RT server " + type + " not opened");
		}
	}
}
