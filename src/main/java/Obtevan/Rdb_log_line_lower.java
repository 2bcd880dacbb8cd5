package Obtevan;

/**
 * The same key as Rdb_log_line, for the line records whose callers name the columns in lower case.
 */
public class Rdb_log_line_lower {
	public String dt_time_stamp;
	public String n0_operator_no;
	public String n0_terminal_no;
	public String n0_xact_no;
	public String n0_sequence_no;
	public String n0_unique_str_no;
	public String dt_period_no;
}
