package Sam;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;

/**
 * The vouchers a transaction issues, at its end (TransactionManager): those the promotion engine
 * granted (rewards with a voucher id in HandlePromo.pluDiscByPid) and the direct refund voucher of the
 * rest of a refund (printDirectVoucher). Each is printed as a non-fiscal coupon with its code as
 * a barcode and logged as ISSUED in rdb_log_voucher (TransactionManager.logVouchers), which is what
 * makes it redeemable. On cash-and-carry tills (device type 25) the vouchers are not printed but
 * logged by logVoucher4CeC. The sequence returned is the transaction log's next one.
 */
public class VoucherManager {

	static final int CASH_AND_CARRY = 25;

	/** Prints and logs the engine's vouchers; -1 when there is none. */
	public int printVouchers(int sequence, Receipt receipt, Sam_2 ws) {
		if (ws.getDeviceType() == CASH_AND_CARRY) {
			return -1;
		}
		int seq = sequence;
		int n = 0;
		for (Set<PluDiscount> set : ws.pim.hp.pluDiscByPid.values()) {
			for (PluDiscount d : set) {
				if (d.n0_voucher_id != 0) {
					seq = issue(seq, ++n, -d.n2_disc_amt, d.n0_voucher_id, d.szPromoDecr, receipt, ws);
				}
			}
		}
		return n == 0 ? -1 : seq;
	}

	/** Prints and logs the refund voucher of amount cents. */
	public int printDirectVouchers(int sequence, int amount, Receipt receipt, Sam_2 ws) {
		return issue(sequence, 0, amount, -1, "BUONO RESO", receipt, ws);
	}

	/** Cash and carry: logs the engine's vouchers as issued, without printing them. */
	public int logVoucher4CeC(int sequence, Sam_2 ws) {
		int seq = sequence;
		int n = 0;
		for (Set<PluDiscount> set : ws.pim.hp.pluDiscByPid.values()) {
			for (PluDiscount d : set) {
				if (d.n0_voucher_id != 0) {
					seq = ws.T_Manager.logVouchers(seq, "ISSUED", code(++n, ws), -d.n2_disc_amt, today(), null, d.n0_voucher_id, ws);
				}
			}
		}
		return seq;
	}

	private int issue(int seq, int n, int value, int layout, String descr, Receipt receipt, Sam_2 ws) {
		String code = code(n, ws);
		receipt.startNF(ws);
		receipt.printNFSpecial("BUONO SCONTO", 1, 1, ws);
		if (descr != null) {
			receipt.printNF(descr, ws);
		}
		receipt.printNFSpecial("VALORE EURO " + new FormatCurrency().getFormatted(value), 1, 0, ws);
		receipt.printNF("VALIDO DAL " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()), ws);
		receipt.printBarcode(7, code, ws);
		receipt.endNF(ws);
		BaseElvis.logger.info("Voucher " + code + " of " + value + " issued");
		return ws.T_Manager.logVouchers(seq, "ISSUED", code, value, today(), null, layout, ws);
	}

	/** "66", till (4 digits), transaction (6), voucher of the transaction (2), date yyMMdd: 20 digits. */
	private static String code(int n, Sam_2 ws) {
		return String.format("66%04d%06d%02d%s", ws.device_id.deviceid, ws.T_Manager.getTransactionNumber(), n,
				new SimpleDateFormat("yyMMdd").format(new Date()));
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
