package zenvifen.states;

/** The till's scale as the monitor sees it (Sam.Scale.getCurrentState): state, reading and running checks. */
public class CurrentScaleState {

	public String state;
	public boolean online;
	public int currentWeight;
	public int expectedWeight;
	public boolean mute;
	public boolean zeroScaleInProgress;
	public boolean calibrationScaleInProgress;
	public boolean flintecWeightTest;
}
