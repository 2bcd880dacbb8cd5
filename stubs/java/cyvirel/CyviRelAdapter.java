/*
 * Stand-in for the RT server ("server RT", the fiscal server that stores and signs each till's documents)
 * and for its maker's adapter library, the cyvirel side that zenvifen.ServerRT calls: neither can be had
 * here, and no maker's protocol is reproduced. This class is the server: opening it registers the till
 * (store and till id) under an ECR id of its own; each fiscal document it stores gets the next document
 * number of the till's closure (Z) number, a new day closes the previous one (Z + 1, numbers and daily
 * amount from zero), and its signature is computed from the document and those counters. The daily amount
 * adds each sale's total and takes off each return's, in cents. Its state is kept in state.properties and
 * every document, with its numbers and signature, in documents.jsonl, in the folder of the system property
 * stubs.rt.dir (default /tmp/rt-server). Only the members ServerRT calls are here.
 */
package cyvirel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import rtexceptions.CyviRelDBException;
import rtexceptions.CyviRelException;
import rtexceptions.CyviRelException.ExceptionType;

import rtresponses.CyviRelResponseSignature;

public class CyviRelAdapter extends CyviRelAdapterBase {

	private static final Object LOCK = new Object();

	private final Path dir = Paths.get(System.getProperty("stubs.rt.dir", "/tmp/rt-server"));
	private final String type;
	private final int storeId;
	private final int posId;
	private final String serial;
	private final String ecr;
	/** The server's status as last read (see CyviRelAdapterBase.requestStatusReload). */
	private Properties status;

	public CyviRelAdapter(String type, int storeId, int posId) throws CyviRelException {
		this.type = type;
		this.storeId = storeId;
		this.posId = posId;
		this.serial = String.format("99SRT%06d", storeId);
		synchronized (LOCK) {
			try {
				Files.createDirectories(dir);
				status = load();
				String key = "ecr." + storeId + "." + posId;
				if (status.getProperty(key) == null) {
					int n = Integer.parseInt(status.getProperty("ecrs", "0")) + 1;
					status.setProperty("ecrs", String.valueOf(n));
					status.setProperty(key, String.format("%04d", n));
					save(status);
				}
				ecr = status.getProperty(key);
			} catch (IOException | RuntimeException e) {
				throw new CyviRelException(ExceptionType.NotOpened, "RT server " + dir + ": " + e);
			}
		}
	}

	public CyviRelResponseSignature storeFiscalDocument(RTFiscalDocument doc) throws CyviRelException {
		if (doc == null || doc.getHeader() == null) {
			throw new CyviRelException(ExceptionType.MalformedData, "document without header");
		}
		synchronized (LOCK) {
			try {
				if (takeStatusReloadRequest()) {
					status = load();
				}
				String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
				int z = Integer.parseInt(status.getProperty(ecr + ".z", "1"));
				int number = Integer.parseInt(status.getProperty(ecr + ".doc", "0"));
				long daily = Long.parseLong(status.getProperty(ecr + ".daily", "0"));
				String day = status.getProperty(ecr + ".day");
				if (!today.equals(day)) {
					if (day != null) {
						z++;
					}
					number = 0;
					daily = 0;
				}
				number++;
				int amount = doc.getHeader().getTotalAmount();
				daily += doc.getHeader().getDocumentType() == RTConstantsAndEnums.FiscalDocumentType.Return ? -amount : amount;
				String zNumber = String.format("%04d", z);
				String docNumber = String.format("%04d", number);
				Gson gson = new Gson();
				JsonObject stored = new JsonObject();
				stored.addProperty("type", type);
				stored.addProperty("ecr", ecr);
				stored.addProperty("z", zNumber);
				stored.addProperty("doc", docNumber);
				stored.add("document", gson.toJsonTree(doc));
				String signature = sign(serial + "|" + ecr + "|" + zNumber + "|" + docNumber + "|" + today + "|" + gson.toJson(doc));
				stored.addProperty("signature", signature);
				Files.write(dir.resolve("documents.jsonl"), (gson.toJson(stored) + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				status.setProperty(ecr + ".z", String.valueOf(z));
				status.setProperty(ecr + ".doc", String.valueOf(number));
				status.setProperty(ecr + ".daily", String.valueOf(daily));
				status.setProperty(ecr + ".day", today);
				save(status);
				return new CyviRelResponseSignature(zNumber, docNumber, serial, signature, storeId, posId);
			} catch (IOException e) {
				throw new CyviRelException(ExceptionType.Sending, "RT server " + dir + ": " + e);
			}
		}
	}

	public String getECR() {
		return ecr;
	}

	/** The till's amount of today's documents, as the server keeps it. */
	public long getDailyAmount() throws CyviRelDBException {
		synchronized (LOCK) {
			try {
				Properties now = load();
				String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
				return today.equals(now.getProperty(ecr + ".day")) ? Long.parseLong(now.getProperty(ecr + ".daily", "0")) : 0;
			} catch (IOException | RuntimeException e) {
				throw new CyviRelDBException("RT server " + dir, e);
			}
		}
	}

	/** The first 20 bytes of the SHA-256 digest, in hexadecimal (40 characters, one receipt line). */
	private static String sign(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 20; i++) {
				sb.append(String.format("%02X", digest[i]));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Properties load() throws IOException {
		Properties p = new Properties();
		Path file = dir.resolve("state.properties");
		if (Files.exists(file)) {
			try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				p.load(r);
			}
		}
		return p;
	}

	private void save(Properties p) throws IOException {
		try (Writer w = Files.newBufferedWriter(dir.resolve("state.properties"), StandardCharsets.UTF_8)) {
			p.store(w, "RT server stand-in");
		}
	}
}
