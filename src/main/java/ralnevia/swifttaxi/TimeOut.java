/*
 * Callback that a Timer invokes on expiry with its user object. Returning true asks the timer to
 * schedule itself again.
 */
package ralnevia.swifttaxi;

public interface TimeOut {
	public		boolean	timerExpired(Object user);
}
