package Sam;

/**
 * Settings SAM holds at run time, next to the configured ones of Parms.
 */
public class SAMRuntimeParms {
	/** Whether sales may read the scale; on unless switched off while running. */
	public static boolean enableScale = true;
}
