package Sam;

/**
 * Type of the e-commerce copy of a receipt that TransactionManager hands to the promotion printing
 * (HandlePromo.printDiscount); the code only declares it (the field is never set), so the class
 * carries no members.
 */
public class EcommerceReceipt {
}
