package peldeTra;

/**
 * The j_add_info JSON column of a restaurant item. Nothing reads its keys yet, so gson keeps none.
 */
public class AdditionalItemInfo {
}
