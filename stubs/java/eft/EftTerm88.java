/*
 * Stand-in for the EFT terminal driver eft.EftTerm88 (JHIM's default eftType), a terminal maker's driver
 * that no registry serves; in the shop it talks to the card terminal at eftAddress/eftPort. That protocol
 * is not known here, so this class is the terminal, in memory: it takes the customer's (simulated) card,
 * asks the point of sale to check it when a card type is given (checkPAN, answered by PanChecked), keeps
 * the operation counter (STAN) and the period totals, prints its slips through billing(), and answers
 * every request through eft.EftCallbackIF on its own thread, as a driver does, with the argument orders
 * jhim.MyCallback reads (response: returnCode, result, PAN, xactType, authCode, time, cardType,
 * acquirerId, STAN, opNo, amtPaid; statusResponse: time, returnCode, release; UPBresponse: returnCode,
 * result, operationID). Return code 0 is OK, 1 KO. Amounts are in cents.
 * Only the EftTermIF members (all required by the interface) are here; the payment flavours of other
 * terminal protocols are refused with an IOException.
 */
package eft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EftTerm88 implements EftTermIF {
	private static final long STEP_MS = 300;
	/** The customer's card: its number as the terminal shows it, and its acquirer. */
	private static final String PAN = "************0019";
	private static final String ACQUIRER = "1";
	private static final int MEAL_VOUCHER = 700;

	private final ScheduledExecutorService terminal = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "eft-88");
		t.setDaemon(true);
		return t;
	});
	private EftCallbackIF cb;
	private boolean open, billingOn = true;
	private int termid;
	private static long totals; // the terminal's state outlives the driver object: JHIM makes a new one at each Eft.Init
	private static int stan;
	/** The payment waiting for the card or its check: {amount, cardType}; null when idle. */
	private int[] pending;
	private boolean panAsked;
	private int lastPayment;
	private Object[] lastResponse;
	private BillingLine[] lastBilling = new BillingLine[0];
	private static int upbSeq;
	private static final Map<String, String> upbPending = new LinkedHashMap<>();

	@Override
	public synchronized void open(EftCallbackIF home, String portName, int portConnMode, int PDVmode, int label) throws IOException {
		if (home == null)
			throw new IOException("no callback to answer through");
		cb = home;
		termid = PDVmode;
		open = true;
	}

	@Override
	public synchronized void close() throws IOException {
		open = false;
		pending = null;
	}

	private void ready() throws IOException {
		if (!open)
			throw new IOException("EFT terminal not open");
	}

	private void later(Runnable r) {
		terminal.schedule(() -> {
			synchronized (this) {
				r.run();
			}
		}, STEP_MS, TimeUnit.MILLISECONDS);
	}

	// ---- payments

	@Override
	public synchronized void Payment88(int amount, int cardType, int discountableAmt) throws IOException {
		ready();
		if (pending != null)
			throw new IOException("EFT terminal busy");
		if (amount <= 0) {
			later(() -> respond(1, "IMPORTO NON VALIDO", "PAGAMENTO", cardType, 0));
			return;
		}
		pending = new int[] { amount, cardType };
		panAsked = false;
		later(() -> {
			cb.message("INSERIRE CARTA");
			later(() -> {
				if (pending == null)
					return;
				cb.message("CARTA LETTA - ATTENDERE");
				if (pending[1] >= 0) {
					panAsked = true;
					cb.checkPAN((byte) pending[1], PAN, new byte[0]);
				} else
					approve();
			});
		});
	}

	@Override
	public void Payment(int amount) throws IOException {
		Payment88(amount, -1, -1);
	}

	@Override
	public void CashBackPayment(int amount, int cashBack) throws IOException {
		Payment88(amount + cashBack, -1, -1);
	}

	/** The point of sale's verdict on the card asked about with checkPAN: 0 accepted. */
	@Override
	public synchronized void PanChecked(PanResult pr) throws IOException {
		ready();
		if (pending == null || !panAsked)
			throw new IOException("no card check pending");
		later(() -> {
			if (pending == null)
				return;
			if (pr.result == 0)
				approve();
			else {
				int cardType = pending[1];
				pending = null;
				respond(1, "CARTA NON AMMESSA", "PAGAMENTO", cardType, 0);
			}
		});
	}

	private void approve() {
		int amount = pending[0], cardType = Math.max(pending[1], 0);
		pending = null;
		stan++;
		totals += amount;
		lastPayment = amount;
		slip("PAGAMENTO", amount);
		respond(0, "TRANSAZIONE ESEGUITA", "PAGAMENTO", cardType, amount);
	}

	@Override
	public synchronized void Refund(int amount) throws IOException {
		ready();
		if (pending != null)
			throw new IOException("EFT terminal busy");
		later(() -> {
			cb.message("INSERIRE CARTA");
			later(() -> {
				if (amount <= 0) {
					respond(1, "IMPORTO NON VALIDO", "STORNO", 0, 0);
					return;
				}
				stan++;
				totals -= amount;
				slip("STORNO", amount);
				respond(0, "STORNO ESEGUITO", "STORNO", 0, amount);
			});
		});
	}

	/** Cancels the last payment, once. */
	@Override
	public synchronized void Void() throws IOException {
		ready();
		later(() -> {
			if (lastPayment == 0) {
				respond(1, "NESSUNA OPERAZIONE DA ANNULLARE", "ANNULLO", 0, 0);
				return;
			}
			int amount = lastPayment;
			lastPayment = 0;
			stan++;
			totals -= amount;
			slip("ANNULLO", amount);
			respond(0, "ANNULLO ESEGUITO", "ANNULLO", 0, amount);
		});
	}

	/** Stops the payment waiting for the card or its check. */
	@Override
	public synchronized void Abort() throws IOException {
		if (pending == null)
			return;
		int cardType = pending[1];
		pending = null;
		later(() -> respond(1, "OPERAZIONE ANNULLATA", "PAGAMENTO", cardType, 0));
	}

	@Override
	public void PaymentArgentea(int amount, int amex, int uplift, boolean isProdcha) throws IOException {
		throw new IOException("not a function of this terminal");
	}

	@Override
	public void PaymentConadCard(int amount, int dateorsigla, int InstC) throws IOException {
		throw new IOException("not a function of this terminal");
	}

	@Override
	public void PaymentConadPay(int amount, int dateorsigla, int sconum, int InstC, String data) throws IOException {
		throw new IOException("not a function of this terminal");
	}

	@Override
	public void PaymentCeliachia(int amount, int dateorsigla) throws IOException {
		throw new IOException("not a function of this terminal");
	}

	@Override
	public void Select(int option) throws IOException {
		throw new IOException("no menu shown");
	}

	// ---- totals, status, slips

	@Override
	public synchronized void Totals() throws IOException {
		ready();
		later(() -> { slip("TOTALI", totals); cb.totalResponse(totals); });
	}

	/** Closes the accounting period: its totals go out (and on a slip) and start again from 0. */
	@Override
	public synchronized void PPinit() throws IOException {
		ready();
		later(() -> {
			slip("CHIUSURA", totals);
			cb.totalResponse(totals);
			totals = 0;
		});
	}

	@Override
	public synchronized void PosStatus() throws IOException {
		ready();
		later(() -> cb.statusResponse(now("HHmmss"), 0, "EFT88 SIM 1.0 T" + termid));
	}

	@Override
	public synchronized void EnableBilling(boolean enable) throws IOException {
		ready();
		billingOn = enable;
	}

	@Override
	public synchronized void askLastBilling() throws IOException {
		ready();
		BillingLine[] b = lastBilling;
		later(() -> cb.billing(b));
	}

	@Override
	public synchronized void ResendResult() throws IOException {
		ready();
		if (lastResponse == null)
			throw new IOException("no result to resend");
		Object[] r = lastResponse;
		later(() -> cb.response((Integer) r[0], (String) r[1], (String) r[2], (String) r[3], (String) r[4], (String) r[5],
				(Integer) r[6], (String) r[7], (String) r[8], (Integer) r[9], (Integer) r[10]));
	}

	private void respond(int rc, String result, String xactType, int cardType, int amtPaid) {
		String auth = rc == 0 ? String.format("%06d", (stan * 7919) % 1000000) : "";
		lastResponse = new Object[] { rc, result, PAN, xactType, auth, now("HHmmss"), cardType, ACQUIRER,
				String.format("%06d", stan), stan, amtPaid };
		cb.response(rc, result, PAN, xactType, auth, (String) lastResponse[5], cardType, ACQUIRER, (String) lastResponse[8],
				stan, amtPaid);
	}

	private void slip(String what, long amount) {
		if (!billingOn)
			return;
		List<BillingLine> l = new ArrayList<>();
		l.add(new BillingLine(what, true, false, true, false, false));
		l.add(new BillingLine("TERMINALE " + termid + "   " + now("dd/MM/yy HH:mm"), false, false, false, false, false));
		l.add(new BillingLine("CARTA " + PAN, false, false, false, false, false));
		l.add(new BillingLine(String.format("IMPORTO EUR %d,%02d", amount / 100, Math.abs(amount) % 100), true, false, false, false, false));
		l.add(new BillingLine(String.format("STAN %06d", stan), false, true, false, false, false));
		lastBilling = l.toArray(new BillingLine[0]);
		cb.billing(lastBilling);
	}

	private static String now(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	// ---- UPB services: recharges and meal vouchers are reserved, then confirmed or cancelled

	@Override
	public void UPBPrepagataRecharge(int xact, int amount, String ean, String serial) throws IOException {
		reserve("RICARICA PREPAGATA", amount, ean, serial);
	}

	@Override
	public void UPBOnlineRecharge(int xact, int amount, String ean, String phone) throws IOException {
		reserve("RICARICA ONLINE", amount, ean, phone);
	}

	@Override
	public void UPBOfflineRecharge(int xact, int amount, String ean, String phone) throws IOException {
		reserve("RICARICA OFFLINE", amount, ean, phone);
	}

	private synchronized void reserve(String what, int amount, String ean, String number) throws IOException {
		ready();
		later(() -> {
			if (amount <= 0) {
				cb.UPBresponse(1, "IMPORTO NON VALIDO", "");
				return;
			}
			String op = String.format("%08d", ++upbSeq);
			upbPending.put(op, String.format("%s;EAN %s;%s;EUR %d,%02d", what, ean, number, amount / 100, amount % 100));
			cb.UPBresponse(0, "AUTORIZZATA", op);
		});
	}

	/** Confirms (the slip goes out) or cancels a reserved operation. */
	@Override
	public synchronized void UPBConfirm(int xact, String opid, boolean confirm) throws IOException {
		ready();
		later(() -> {
			String op = upbPending.remove(opid);
			if (op == null)
				cb.UPBresponse(1, "OPERAZIONE SCONOSCIUTA", opid);
			else if (confirm) {
				List<String> lines = new ArrayList<>(List.of(op.split(";")));
				lines.add("OPERAZIONE " + opid);
				cb.UPBBilling(lines.toArray(new String[0]));
				cb.UPBresponse(0, "CONFERMATA", opid);
			} else
				cb.UPBresponse(0, "ANNULLATA", opid);
		});
	}

	@Override
	public synchronized void OnlineItemConfirm(String networkId, String productId, int amount) throws IOException {
		ready();
		later(() -> {
			if (amount <= 0)
				cb.OnlineItemConfirmResponse(1, "IMPORTO NON VALIDO");
			else
				cb.OnlineItemConfirmResponse(0, "CONFERMATO " + networkId + "/" + productId);
		});
	}

	/**
	 * A paper voucher, read from its code (amount: the till sends 0): a code of at least 8 digits whose last 4
	 * are its value in cents. TLV 1F 81 06 value, 1F 81 1B expiry, 1F 81 20 issuer.
	 */
	@Override
	public synchronized void UPBPaperMealService(int xact, int amount, String ean) throws IOException {
		ready();
		later(() -> {
			int value = ean.matches("\\d{8,}") ? Integer.parseInt(ean.substring(ean.length() - 4)) : 0;
			if (value <= 0) {
				cb.UPBresponsePMV(1, "", error("BUONO NON VALIDO"));
				return;
			}
			String op = String.format("%08d", ++upbSeq);
			upbPending.put(op, "BUONO PASTO CARTACEO;EAN " + ean + ";" + String.format("EUR %d,%02d", value / 100, value % 100));
			cb.UPBresponsePMV(0, op, extraData(tlv(0x81, 0x06, Integer.toString(value)), tlv(0x81, 0x1B, expiry()),
					tlv(0x81, 0x20, "BUONI PASTO SIM")));
		});
	}

	/**
	 * Electronic vouchers of 7 euro for up to amount: TLV 1F 81 06 amount paid, 1F 81 20 issuer, one carnet
	 * 1F 84 01 {1F 81 40 quantity, 1F 81 41 amount, 1F 81 42 expiry}, 1F 83 47 immediate confirm (0: later).
	 */
	@Override
	public synchronized void UPBElectronicMealService(int xact, int amount) throws IOException {
		ready();
		later(() -> {
			int qty = amount / MEAL_VOUCHER;
			if (qty == 0) {
				cb.UPBresponseEMV(1, "", error("IMPORTO INFERIORE AL BUONO"));
				return;
			}
			String paid = Integer.toString(qty * MEAL_VOUCHER);
			String op = String.format("%08d", ++upbSeq);
			upbPending.put(op, "BUONI PASTO ELETTRONICI;" + qty + " x EUR 7,00");
			byte[] carnet = concat(tlv(0x81, 0x40, Integer.toString(qty)), tlv(0x81, 0x41, paid), tlv(0x81, 0x42, expiry()));
			byte[] carnetTag = concat(new byte[] { 0x1F, (byte) 0x84, 0x01, (byte) carnet.length }, carnet);
			cb.UPBresponseEMV(0, op, extraData(tlv(0x81, 0x06, paid), tlv(0x81, 0x20, "BUONI PASTO SIM"), carnetTag,
					new byte[] { 0x1F, (byte) 0x83, 0x47, 1, 0 }));
		});
	}

	private static String expiry() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 365L * 86400000));
	}

	private static byte[] tlv(int b1, int b2, String value) {
		byte[] v = value.getBytes(StandardCharsets.US_ASCII);
		return concat(new byte[] { 0x1F, (byte) b1, (byte) b2, (byte) v.length }, v);
	}

	/** 46 header bytes, the extra data length in bytes 46-47, the extra data from byte 48. */
	private static byte[] extraData(byte[]... tags) {
		byte[] x = concat(tags);
		byte[] head = new byte[48];
		head[46] = (byte) (x.length >> 8);
		head[47] = (byte) x.length;
		return concat(head, x);
	}

	/** An error answer: the text in bytes 50-89. */
	private static byte[] error(String text) {
		byte[] b = new byte[90];
		byte[] t = String.format("%-40.40s", text).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, b, 50, 40);
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.writeBytes(p);
		return o.toByteArray();
	}
}
