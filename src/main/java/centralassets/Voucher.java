package centralassets;

import Sam.SamMain;

import dbconnpool.BoundStatement;
import zenvifen.DbAccessByNick;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Access to the central voucher store (table centralassets.vouchers, one row per voucher code).
 * A till reading a voucher to redeem it locks it (bl_locked), so no other till can take it at the
 * same time; releaseVoucher unlocks it when the sale does not use it after all.
 */
public class Voucher {

	/**
	 * Locks the voucher and returns its data. Throws when the code is unknown or the voucher is
	 * already locked by another sale.
	 */
	public VoucherData readForUpdate(String code) throws Exception {
		return BoundStatement.run(SamMain.pgPool, conn -> {
			try (PreparedStatement ps = conn.prepareStatement("UPDATE centralassets.vouchers SET bl_locked = true "
					+ "WHERE sz_code = ? AND NOT bl_locked RETURNING jvalues::text, dt_valid_from::text, dt_valid_to::text")) {
				ps.setString(1, code);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						throw new Exception("Voucher " + code + " not found or in use");
					VoucherData vd = new VoucherData();
					vd.jvalues = rs.getString(1);
					vd.dt_valid_from = rs.getString(2);
					vd.dt_valid_to = rs.getString(3);
					return vd;
				}
			}
		});
	}

	/** Unlocks the voucher. Throws when the code is unknown. */
	public void releaseVoucher(String code) throws Exception {
		if (DbAccessByNick.update("UPDATE centralassets.vouchers SET bl_locked = false WHERE sz_code = ?", code) <= 0)
			throw new Exception("Voucher " + code + " not found");
	}
}
