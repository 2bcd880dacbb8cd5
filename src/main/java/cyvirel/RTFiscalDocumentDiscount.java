package cyvirel;

/** A discount on the sale item before it; its amount is taken off the item's gross amount. */
public class RTFiscalDocumentDiscount extends RTFiscalDocumentItemBase {
}
