package jhim;

/**
 * Common base of the device handlers that JHIM dispatches to by Object name.
 */
public abstract class PosDevice {
}
