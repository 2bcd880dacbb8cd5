/*
 * Declares callbacks through which device code reports cover, paper and cash drawer states, plus
 * JavaPOS status-update and output-complete events.
 */
package jhim;

import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

public interface EventsReceptor {
	void signalCover(boolean val);
	void signalPaper(boolean val);
	void signalCDOpen(boolean val);
	void statusUpdateOccurred(StatusUpdateEvent statusUpdateEvent);
	void outputCompleteOccurred(OutputCompleteEvent outputCompleteEvent);
	void fireStatusUpdateEvent(int val);
}
