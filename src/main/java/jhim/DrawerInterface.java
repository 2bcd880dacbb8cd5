/*
 * Exposes a cash drawer's status callback and closing to callers.
 */
package jhim;

import jpos.events.StatusUpdateEvent;

public interface DrawerInterface {

	void statusUpdateOccurred(StatusUpdateEvent se);

	public void close();

}
