package Sam;

import java.util.HashSet;
import java.util.Set;

/**
 * The tutorial the self-checkout GUI shows to a customer: the ones seen in this session, and closing it
 * when the customer starts to sell.
 */
public class Tutorial {

	private final Sam_2 ws;
	private final Set<String> seen = new HashSet<String>();

	public Tutorial(Sam_2 ws) {
		this.ws = ws;
	}

	/** The customer has seen tutorial id (the GUI's CMD_SET_TUTORIAL_SEEN). */
	public void setTutorialSeen(String id) {
		if (seen.add(id))
			Sam_2.logger.info("Tutorial " + id + " seen");
	}

	/** Closes the tutorial on the GUI; seen tells whether the customer went through it. */
	public void closeTutorial(boolean seen) {
		ws.jsonFactory.sendJson("GUI", "TUTORIAL_CLOSE", ws.jsonFactory.BuildParms(new jwebsocket.ParmVal("Seen", seen)), null, null, 0, ws);
	}
}
