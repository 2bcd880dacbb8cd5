package zenvifen;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Sends a mail with one attached file (e.g. receiptPdf.ReceiptPdf: the receipt PDF to the customer)
 * through an SMTP server: host and port from the system properties mail.smtp.host / mail.smtp.port
 * (this machine, port 25, when unset), sender from mail.from.
 */
public class EmailManager {

	String host = System.getProperty("mail.smtp.host", "localhost");
	int port = Integer.getInteger("mail.smtp.port", 25);
	String from = System.getProperty("mail.from", "elvispos@localhost");

	/** to: the address; file: the path of the attachment; true when the server took the mail. */
	public boolean send(Object to, String file, String subject, String body) {
		try (Socket s = new Socket(host, port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = s.getOutputStream();
			String boundary = "elvis-" + System.currentTimeMillis();
			byte[] data = Files.readAllBytes(new File(file).toPath());
			if (!reply(in, 220) || !cmd(out, in, "HELO localhost", 250) || !cmd(out, in, "MAIL FROM:<" + from + ">", 250)
					|| !cmd(out, in, "RCPT TO:<" + to + ">", 250) || !cmd(out, in, "DATA", 354)) {
				return false;
			}
			String msg = "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\nMIME-Version: 1.0\r\n"
					+ "Content-Type: multipart/mixed; boundary=" + boundary + "\r\n\r\n--" + boundary
					+ "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + body.replace("\n.", "\n..") + "\r\n--" + boundary
					+ "\r\nContent-Type: application/octet-stream; name=\"" + new File(file).getName() + "\"\r\n"
					+ "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\"" + new File(file).getName()
					+ "\"\r\n\r\n" + Base64.getMimeEncoder().encodeToString(data) + "\r\n--" + boundary + "--\r\n.";
			boolean ok = cmd(out, in, msg, 250);
			cmd(out, in, "QUIT", 221);
			return ok;
		} catch (Exception e) {
			BaseElvis.logger.severe("Mail to " + to + " not sent: " + e);
			return false;
		}
	}

	private static boolean cmd(OutputStream out, BufferedReader in, String line, int expected) throws java.io.IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		return reply(in, expected);
	}

	/** Reads a (possibly multi-line) reply; true when its code is the expected one. */
	private static boolean reply(BufferedReader in, int expected) throws java.io.IOException {
		String l;
		do {
			l = in.readLine();
			if (l == null) {
				return false;
			}
		} while (l.length() > 3 && l.charAt(3) == '-');
		return l.startsWith(String.valueOf(expected));
	}
}
