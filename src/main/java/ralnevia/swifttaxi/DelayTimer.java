/*
 * Runs a five-second waiting phase. A 200 ms repeating task adds wall-clock time to elapsed and
 * redraws the Play view. When the task ends, it clears the taxi's delay and starts the taxi and
 * the stopwatch.
 */
package ralnevia.swifttaxi;

class DelayTimer implements TimedWorkListener {
	Play view;
	int secs;
	long elapsed;
	long time=System.currentTimeMillis();
	TimedWork timer;
	DelayTimer(Play view)
	{
		this.view=view;
		// 5000 ms at 200 ms gives Work a limit of 25 ticks, and workEnded runs after the 25th.
		timer=TimedWork.addWork(this,5*1000,200);
		Options.carstart.start();
	}
	public void restart()
	{
		// Moves the baseline to now, so the gap since the last tick is not added to elapsed.
		time=System.currentTimeMillis();
	}
	public void	doWork()
	{
		synchronized(Options.prefs) {
			long t=System.currentTimeMillis();
			elapsed+=t-time;
			time=t;
			secs=(int)elapsed/1000;
			view.postInvalidate();
		}
	}
	public void	workEnded()
	{
		view.taxi.delay=null;
		view.taxi.start();
		view.stopwatch.start();
	}
	public void workStarting()
	{
	}
}
