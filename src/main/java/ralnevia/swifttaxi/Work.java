/*
 * Adapts timer expiries into listener calls and counts ticks against max. It returns false to stop
 * the Timer once the limit is reached.
 */
package ralnevia.swifttaxi;

class Work implements TimeOut {
	TimedWorkListener listener;
	int max,count;
	
	public Work(TimedWorkListener listener,int max)
	{
		count=0;
		this.listener=listener;
		this.max=max;
	}
	
	public	boolean timerExpired(Object rq) {
		// With an unlimited max, count is raised once here, so workStarting fires only on the
		// first tick.
		if (count==0) {
			listener.workStarting();
			if (max<0)
				count++;
		}
		if (max>0)
			count++;
		boolean done;
		listener.doWork();
		// For example, with max 25 the 25th tick calls workEnded and returns false. A max of -1
		// never finishes.
		done = (max != -1 && count>=max);
		if (done) {
			listener.workEnded();
		}
		return !done;
	}

}
