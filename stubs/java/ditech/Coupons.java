// Part of the fidelity-service stand-in (DiTechStandIn): the XML-RPC methods dc.couponCheck, dc.couponUncheck
// and dc.couponBurn on its coupon ledger, served by Apache XML-RPC. Each takes store, till, operator,
// receipt, time, the card codes and the (promotion, coupon) pairs, and answers one array of the fields the
// client reads by position: return code (0 done, 1 refused), coupon, promotion, message for the till, value
// (cents), percentage, element, step and points; "-" stands for an empty field.
package ditech;

import java.util.Date;
import java.util.function.Consumer;
import java.util.function.Function;

public class Coupons {

	private final DiTechStandIn service;

	Coupons(DiTechStandIn service) {
		this.service = service;
	}

	/** Holds a free coupon of the card for the sale; the sale that holds it may check it again. */
	public Object[] couponCheck(String store, String till, String operator, int receipt, Date time, Object[] cards, Object[] pairs) {
		String sale = store + "/" + till + "/" + receipt;
		return apply(cards, pairs, c -> c.heldBy != null && !c.heldBy.equals(sale) ? "Coupon impegnato in un'altra transazione" : null,
				c -> c.heldBy = sale, "Coupon valido");
	}

	/** Frees a held coupon, whichever sale held it. */
	public Object[] couponUncheck(String store, String till, String operator, int receipt, Date time, Object[] cards, Object[] pairs) {
		return apply(cards, pairs, c -> c.heldBy == null ? "Coupon non impegnato" : null, c -> c.heldBy = null, "Coupon rilasciato");
	}

	/** Burns a coupon of the card that is free or held: it cannot be used again. */
	public Object[] couponBurn(String store, String till, String operator, int receipt, Date time, Object[] cards, Object[] pairs) {
		return apply(cards, pairs, c -> null, c -> {
			c.heldBy = null;
			c.burned = true;
		}, "Coupon bruciato");
	}

	/** Changes the coupon of the pairs unless it is refused: unknown, of another card, burned, or as the call says. */
	private Object[] apply(Object[] cards, Object[] pairs, Function<DiTechStandIn.Coupon, String> refusal, Consumer<DiTechStandIn.Coupon> change,
			String done) {
		synchronized (service) {
			DiTechStandIn.Coupon c = coupon(pairs);
			String refused = refused(c, cards);
			if (refused == null) {
				refused = refusal.apply(c);
			}
			if (refused != null) {
				return answer(1, c, code(pairs), refused);
			}
			change.accept(c);
			return answer(0, c, c.code, done);
		}
	}

	private DiTechStandIn.Coupon coupon(Object[] pairs) {
		return service.coupons.get(code(pairs));
	}

	/** The coupon of the first (promotion, coupon) pair. */
	private static String code(Object[] pairs) {
		Object[] pair = (Object[]) pairs[0];
		return String.valueOf(pair[pair.length - 1]);
	}

	private static String refused(DiTechStandIn.Coupon c, Object[] cards) {
		if (c == null) {
			return "Coupon inesistente";
		}
		if (cards.length == 0 || !c.card.equals(cards[0])) {
			return "Coupon di un'altra carta";
		}
		return c.burned ? "Coupon gia' utilizzato" : null;
	}

	private static Object[] answer(int rc, DiTechStandIn.Coupon c, String code, String message) {
		String value = c == null ? "-" : "" + c.value;
		return new Object[] { new Object[] { "" + rc, code, c == null ? "-" : c.promo, message, value, "-", "-", "-", "-" } };
	}
}
