package gartenix;

/** Outcome of a DbQuery: the SQL state code and message of the failure, or "00000" and "OK". */
public class DbQueryResponse {

	public String code;
	public String msg;
}
