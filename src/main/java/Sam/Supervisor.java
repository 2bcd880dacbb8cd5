package Sam;

import jwebsocket.ParmVal;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The supervisor of a self-checkout till (device type 20). The customer, or the till itself (an item not
 * found twice, no weight on the scale in time), calls for a supervisor: the sale stops and the overlay asks
 * to wait (waitingForSupervisor). The supervisor takes control from the monitor (POS.unlock) and works the
 * till in supervisor mode. A call the customer cancels unanswered leaves the sale needing the supervisor at
 * payment (requireSupervisorForPayment), which the monitor and the till's relay show.
 */
public class Supervisor {

	public boolean waitingForSupervisor = false;
	public boolean supervisorMode = false;
	public boolean requireSupervisorForPayment = false;

	private final Sam_2 ws;
	/** who took control last. */
	private String supervisorCode;
	private Timer helpTimer;

	public Supervisor(Sam_2 ws) {
		this.ws = ws;
	}

	/** The customer calls for a supervisor. */
	public void promptForSupervisor() {
		promptForSupervisor("help:requested");
	}

	/** The till calls for a supervisor for reason (e.g. "plu:not:found"): the sale waits for one. */
	public void promptForSupervisor(String reason) {
		clearHelpSchedules();
		waitingForSupervisor = true;
		Sam_2.logger.warning("Supervisor called: " + reason);
		ws.guiHandler.overlayDialog.update(ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(31, 0)),
				new ParmVal("Message", ws.lh.getMsg(50268, 0)), new ParmVal("Image", "supervisor"), new ParmVal("Sound", "danger"),
				new ParmVal("Reason", reason), new ParmVal("Callback", "CMD_CANCEL_SUPERVISOR_REQUEST"),
				new ParmVal("CallbackText", ws.lh.getMsg(49, 0)), new ParmVal("CallbackIcon", "close")), true, "SUPERVISOR");
		ws.guiHandler.speechHandler.say(ws.lh.getMsg(50002, 0));
		statusChanged();
	}

	/**
	 * The supervisor takes control of the till (enable) or gives it back: the call is answered and the GUI
	 * enters or leaves supervisor mode.
	 */
	public synchronized void promptForControl(boolean enable) {
		clearHelpSchedules();
		waitingForSupervisor = false;
		supervisorMode = enable;
		if (enable) {
			requireSupervisorForPayment = false;
			supervisorCode = ws.userId;
		}
		ws.guiHandler.overlayDialog.close(!enable);
		ws.jsonFactory.sendJson("GUI", "SET_SUPERVISOR_MODE", ws.jsonFactory.BuildParms(new ParmVal("Enable", enable)), null, null, 0, ws);
		statusChanged();
	}

	/** The operator id the supervisor took control with, null before any did. */
	public String getSupervisorCode() {
		return supervisorCode;
	}

	/**
	 * Calls for a supervisor in seconds unless the item placed on sale has reached the scale by then
	 * (the scale no longer waits for its weight).
	 */
	public synchronized void scheduleHelp(int seconds) {
		clearHelpSchedules();
		helpTimer = new Timer("help-" + ws.getName(), true);
		helpTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (Supervisor.this) {
					if ("plu:get:weight".equals(Scale.state) && !supervisorMode && !waitingForSupervisor)
						promptForSupervisor("plu:weight:timeout");
				}
			}
		}, seconds * 1000L);
	}

	public synchronized void clearHelpSchedules() {
		if (helpTimer != null) {
			helpTimer.cancel();
			helpTimer = null;
		}
	}

	/** The call ends (false): cancelled while nobody answered, the sale now needs the supervisor at payment. */
	public void setWaitingForSupervisor(boolean waiting) {
		if (!waiting && waitingForSupervisor && !supervisorMode)
			requireSupervisorForPayment = true;
		waitingForSupervisor = waiting;
		statusChanged();
	}

	public void setSupervisorMode(boolean mode) {
		supervisorMode = mode;
		statusChanged();
	}

	private void statusChanged() {
		if (ws.T_Manager != null)
			ws.T_Manager.detectSamStatus();
	}
}
