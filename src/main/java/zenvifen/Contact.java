package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * One contact of a customer (row of its contacts list). n0_contact_type 4 is an e-mail address.
 */
public class Contact {
	@SerializedName("n0_contact_type") public int n0_contact_type;
	@SerializedName("sz_contact") public String sz_contact;
	@SerializedName("bl_courtesy_copy") public boolean bl_courtesy_copy;
}
