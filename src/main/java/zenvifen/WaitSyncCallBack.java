package zenvifen;

/**
 * Blocks the session until the GUI sends the awaited command (one of several with the array
 * form); with findVal the answer's value is returned, "-1" when the wait is aborted.
 * Implemented by Sam.WaitSync.
 */
public interface WaitSyncCallBack {

	String execute(String toWait, boolean findVal);

	String execute(String[] toWait, boolean findVal);
}
