package zenvifen.states;

import java.util.HashMap;

public class POSState {
	public String ipAddress = "0.0.0.0";
	public int deviceId = -1;
	public HashMap<String,SAMState> sessions = new HashMap<String,SAMState>();
}
