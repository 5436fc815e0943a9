/*
 * Pairs a Work with the Timer that drives it. addWork turns a millisecond limit into a tick count
 * and starts a repeating Timer with the Work as its callback. The timer field lets callers cancel
 * it.
 */
package ralnevia.swifttaxi;

//
// Companion object for Work class
//

public class TimedWork
{
	Timer timer;
	
	public static TimedWork addWork(TimedWorkListener listener,int maxMillis,int interval)
	{
		// For example, 5000 ms at 200 ms gives 25 ticks, while 0 or less gives -1, meaning no
		// limit.
		Work work=new Work(listener,maxMillis>0 ? maxMillis/interval : -1);
		return new TimedWork(new Timer(interval,work,work));
	}
	
	public static TimedWork addWork(TimedWorkListener listener,int maxMillis, int interval, int initialDelay)
	{
		Work work=new Work(listener,maxMillis>0 ? maxMillis/interval : -1);
		// The Timer repeats with the same delay it starts with, so every tick uses initialDelay.
		// Interval only sets the tick count.
		return new TimedWork(new Timer(initialDelay,work,work));
	}
	
	private TimedWork(Timer timer)
	{
		this.timer=timer;
	}
}
