package Sam;

/**
 * The scale's service dialogs (weight test, calibration and settings, zero): closing one ends its
 * operation on the scale and closes the dialog on the GUI.
 */
public class ScaleCalibration {

	private final Sam_2 ws;

	public ScaleCalibration(Sam_2 ws) {
		this.ws = ws;
	}

	/** The weight test is over: readings stop going to the test and the scale is idle again. */
	public void closeTest() {
		Scale.resetFlintecWeightTest();
		Scale.setState("idle", ws);
		closeDialog();
	}

	/** The calibration and settings were sent to the scale. */
	public void closeCalibrationAndSettings() {
		Scale.resetCalibrationScaleInProgress();
		closeDialog();
	}

	/** The scale was zeroed. */
	public void closeZeroWeight() {
		Scale.resetZeroScaleInProgress();
		closeDialog();
	}

	private void closeDialog() {
		ws.jsonFactory.sendJson("GUI", "INPUT_DIALOG_CLOSE", null, null, null, 0, ws);
	}
}
