package beldeZo.rdbLogs;

import Obtevan.Rdb_log_invoice;

/**
 * A row of public.rdb_log_invoice as read back for printing, with its master_sequence key (the
 * invoice job updates the row by it).
 */
public class ObteVanInvoiceWithSeq extends Rdb_log_invoice {
	public long master_sequence;
}
