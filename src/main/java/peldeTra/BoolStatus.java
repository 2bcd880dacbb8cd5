package peldeTra;

/**
 * A boolean a waiting thread reads after another thread sets it.
 */
public class BoolStatus {
	public boolean status;
}
