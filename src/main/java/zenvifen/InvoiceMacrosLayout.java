/*
 * Pairs a macro name with its value as two public strings.
 */
package zenvifen;

public class InvoiceMacrosLayout {
    public String sz_macro;
    public String sz_value;
}
