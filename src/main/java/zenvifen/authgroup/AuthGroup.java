package zenvifen.authgroup;

/** A function (no-sale command) that needs the additional authorization of an operator group. */
public class AuthGroup {

	public String sz_command;
	public int n0_operator_authorization_groups_descr_id;
}
