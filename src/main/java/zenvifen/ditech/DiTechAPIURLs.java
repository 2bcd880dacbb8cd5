/*
 * Package-private path constants for the card, image, session, coupon and message calls. The
 * fields are static but not final, so any code in this package can reassign them, and every path
 * begins with a slash.
 */
package zenvifen.ditech;

class DiTechAPIURLs {

	static String	GET_CARD										= "/card/get",
					GET_IMAGE										= "/img/get",
					START_EXT_SESSION								= "/crm/startExtSession",
					END_EXT_SESSION									= "/crm/endExtSession",
					CHECK_DIGITAL_COUPON_FIX_VALUE					= "/couponingfixed/checkcoupon",
					UNCHECK_DIGITAL_COUPON_FIX_VALUE				= "/couponingfixed/uncheckcoupon",
					BURN_DIGITAL_COUPON_FIX_VALUE					= "/couponingfixed/burncoupon",
					EMIT_DIGITAL_COUPON_FIX_VALUE					= "/couponing/dcemitfull",
					POST_MESSAGE_NOTIFY								= "/message/notify";
}
