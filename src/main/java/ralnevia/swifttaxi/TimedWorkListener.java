/*
 * Callbacks that Work makes on each tick: workStarting before the first doWork, doWork on every
 * tick, and workEnded after the last tick when a limit is set.
 */
package ralnevia.swifttaxi;

public interface TimedWorkListener {
	public		void	doWork();
	public		void	workStarting();
	public		void	workEnded();
}
