/*
 * Lets callers close a display without knowing its concrete class.
 */
package jhim;

public interface DisplayInterface {
	public void close();
}
