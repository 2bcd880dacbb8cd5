package zenvifen;

/**
 * A reference weight of an item, listed to the operator while inspecting the weights on the
 * scale (Plu.weightReferences, filled by the session's weight manager).
 */
public class WeightRefDetails {
}
