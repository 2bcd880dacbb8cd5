package Sam.gui;

import Sam.GetInput;
import Sam.Sam_2;
import Sam.gui.dialogs.ListDialog;

import argo.jdom.JsonObjectNodeBuilder;

import jwebsocket.ParmVal;

/**
 * The parts of the GUI a session drives besides its dialogs: the overlay (full-screen message of the
 * self-checkout and the cash machines), speech, an input keyboard whose answer a job waits for, the
 * busy loader, the list dialog and the quantity mode of the sale.
 */
public class GuiHandler {

	public final OverlayDialog overlayDialog;
	public final SpeechHandler speechHandler;
	public final KbdHandler kbdHandler;
	public final LoaderHandler loaderHandler;
	public final ListDialog listDialog;

	private final Sam_2 ws;

	public GuiHandler(Sam_2 ws) {
		this.ws = ws;
		overlayDialog = new OverlayDialog(ws);
		speechHandler = new SpeechHandler(ws);
		kbdHandler = new KbdHandler(ws);
		loaderHandler = new LoaderHandler(ws);
		listDialog = new ListDialog(ws);
	}

	/** Sets how the next item is sold ("ASK": its quantity is asked; "DEFAULT": one) and shows it. */
	public void setQtyMode(String mode) {
		ws.qtyMode = mode;
		ws.jsonFactory.sendJson("GUI", "SET_QTY_MODE", ws.jsonFactory.BuildParms(new ParmVal("Mode", mode)), null, null, 0, ws);
	}

	/** The overlay: one message at a time, replaced by each update until it is closed. */
	public static class OverlayDialog {
		private final Sam_2 ws;
		private String owner;

		OverlayDialog(Sam_2 ws) {
			this.ws = ws;
		}

		/**
		 * Shows (or replaces) the overlay with parms (Title, Message, Image, Speech, Callback ...);
		 * persistent keeps it up until it is closed, otherwise the GUI may drop it when the sale view
		 * changes; source names who shows it (SAM, SUPERVISOR, GLORY, EFT ...).
		 */
		public void update(JsonObjectNodeBuilder parms, boolean persistent, String source) {
			owner = source;
			parms.withField("Persistent", ParmVal.toBuilder(persistent)).withField("Source", ParmVal.toBuilder(source));
			ws.jsonFactory.sendJson("GUI", "OVERLAY_DIALOG_UPDATE", parms, null, null, 0, ws);
		}

		/** Closes the overlay; idle returns the GUI to its idle (welcome) view, else it stays on the sale. */
		public void close(boolean idle) {
			ws.jsonFactory.sendJson("GUI", "OVERLAY_DIALOG_CLOSE",
					ws.jsonFactory.BuildParms(new ParmVal("Idle", idle), new ParmVal("Source", owner == null ? "" : owner)), null, null, 0, ws);
			owner = null;
		}
	}

	/** Text the GUI speaks. */
	public static class SpeechHandler {
		private final Sam_2 ws;

		SpeechHandler(Sam_2 ws) {
			this.ws = ws;
		}

		public void say(String text) {
			ws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", ws.jsonFactory.BuildParms(new ParmVal("Text", text)), null, null, 0, ws);
		}
	}

	/** An input keyboard whose answer the job waits for. */
	public static class KbdHandler {
		private final Sam_2 ws;
		private String response;

		KbdHandler(Sam_2 ws) {
			this.ws = ws;
		}

		/** Opens the keyboard of kind type ("numeric", "alphanumeric") with a title. */
		public void open(String type, String title) {
			response = null;
			GetInput.open(ws, title, "", type.toUpperCase(), 20, "CALLBACK");
		}

		/** Waits for what the operator typed ("-1" when the keyboard was cancelled). */
		public void awaitResponse() {
			response = ws.waitSync.execute("GENERIC_INPUT", true);
		}

		public String getResponse() {
			return response;
		}

		public void close() {
			ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
		}
	}

	/** The busy indicator. */
	public static class LoaderHandler {
		private final Sam_2 ws;

		LoaderHandler(Sam_2 ws) {
			this.ws = ws;
		}

		public void show() {
			send(true);
		}

		public void hide() {
			send(false);
		}

		private void send(boolean visible) {
			ws.jsonFactory.sendJson("GUI", "LOADER", ws.jsonFactory.BuildParms(new ParmVal("Visible", visible)), null, null, 0, ws);
		}
	}
}
