package ralnevia.swifttaxi;

import java.util.Collections;
import java.util.Vector;

//
//
//An efficient timer
//


/**
 * This class represent a task that will occur at a specific time. This implementation use only one
 * Thread for all the timers and therefeore scale for a large number of timers.
 */
public class Timer implements Runnable, Comparable {
	private long m_expires;
	private long m_tvalue;
	private TimeOut m_timeout;
	private Object m_user;
	private boolean m_cancel = false;
	private boolean m_restart = false;
	private static Thread m_timer = null;
	/**
	 * Sorted by m_expires; one daemon thread serves every timer from the front of this list.
	 */
	private static Vector m_timers = new Vector(); // will keep timer in order of expiration
	private static Timer m_current = null;
	private static boolean m_interrupt = false;
	
	private static boolean paused = false;
	/**
	 * Threads lock on this string literal, so every other use of the same interned literal shares
	 * this lock.
	 */
	private static String pauseLock = "pauseLock";
 
	Timer()
	{
	}

	/**
	 * Create a Timer and add it to the list of current timers.
	 * 
	 * @param time
	 *            The delay after which the timer will expire in milliseconds.
	 * @param to
	 *            The object that must be notified when the timer expired. If timerExpired return true, the timer will
	 *            become valid again and will expire again 'time' milliseconds later.
	 * @param user
	 *            This object is not use in this class, but is given back as parameter of timerExpired and therefeore can
	 *            be used to identify a received timeout.
	 */
	public Timer(long time, TimeOut to, Object user)
	{
		initTimer(this, time, to, user);
	}

	public	int	compareTo(Object arg0)
	{
		Timer t=(Timer)arg0;
		// Equal expiry compares as 0, and binarySearch then inserts at the position of the equal
		// element it finds.
		return m_expires < t.m_expires ? -1 :
		           m_expires > t.m_expires ? 1 : 0;
	}
	
	public static  void pause() {
		synchronized(pauseLock) {
    		paused = true;
		}
	}
	
	/**
	 * Pausing first holds the timer thread at its pause wait while the list is emptied.
	 */
	public static void cancelAll() {
		pause();
		m_timers.clear();
		if (m_current != null)
			m_current.cancel();
		unpause();
	}
	
	public static void unpause() {
		synchronized(pauseLock) {
    		paused = false;
        	pauseLock.notify();
		}
	}
	
	public static void clear() {
		m_timers.clear();
	}
	
	public boolean isCancelled()
	{
		return m_cancel;
	}

	public long getExpiration()
	{
		return m_expires;
	}

	public Object getUser()
	{
		return m_user;
	}

	public TimeOut getTimeOut()
	{
		return m_timeout;
	}

	/**
	 * Fill the fields in timer Add it in the list of current timeout. called by the constructor
	 * 
	 * @param timer
	 *            the timer object
	 * @param time
	 *            The delay after which the timer will expire in milliseconds.
	 * @param to
	 *            The object that must be notified when the timer expired. If timerExpired return true, the timer will
	 *            become valid again and will expire again 'time' milliseconds later.
	 * @param user
	 *            This object is not use in this class, but is given back as parameter of timerExpired
	 */
	private static void initTimer(Timer timer, long time, TimeOut to, Object user)
	{
		long current = System.currentTimeMillis();
		long expires = current + time;

		timer.m_tvalue = time;
		timer.m_expires = expires;
		timer.m_timeout = to;
		timer.m_user = user;

		timer.addTimer();
	}

	/**
	 * Restart the timer using the same timeout and the same tvalue. called whenever the timer expired, the timer is
	 * valid again and will expire again 'tvalue' milliseconds later.
	 */
	synchronized void restartTimer()
	{
		long current = System.currentTimeMillis();
		long expires = current + m_tvalue;
		m_expires = expires;

		addTimer();
	}

	/**
	 * Change the tvalue used by the timer. The new value takes effect the next time the timer is restarted.
	 * 
	 * @param tval
	 *            New Time in milliseconds
	 */
	public synchronized void resetTimer(long tval)
	{
		m_tvalue = tval;
	}

	/**
	 * Add the timer in the list of timers - in order of expiration ie insert in order called by restartTimer or
	 * initTimer
	 */
	private synchronized void addTimer()
	{
		m_cancel = false;

		// binarySearch returns -(insertion point)-1 when no match is found; that is turned back
		// into the insertion index. The list is shared with the timer thread, so search and
		// insert hold its lock together.
		int i;
		synchronized (m_timers) {
			i=Collections.binarySearch(m_timers, this);
			if (i < 0) {
				i = -(i + 1);
			}
			m_timers.insertElementAt(this, i);
		}

		// if a new timeout was that placed at the head, interupt the sleep and recalculate timers
		if (m_timer == null)
		{
			m_timer = new Thread(this);
			m_timer.setDaemon(true);
			m_timer.start();
		} else if (i == 0)
		{
			m_timer.interrupt();
		}
	}

	/**
	 * Return the timer at the head of the list
	 * 
	 * @return first Timer away from expiry
	 */
	private synchronized Timer getNextTimer(boolean remove)
	{
		Timer t=null;
	    synchronized (m_timers) {
	    if (m_timers != null && m_timers.size() > 0) {
	    	t=(Timer)m_timers.elementAt(0);
	    	if (remove)
	    		m_timers.removeElementAt(0);
	    }
	    }
	    return t;
	}

	/**
	 * Should never be called by the user as it is a the method implemented to be a thread.
	 * 
	 */
	public void run()
	{
		while ((m_current=getNextTimer(false)) != null) {
			
			long now = System.currentTimeMillis();
			if (now < m_current.m_expires && !m_current.m_cancel)
			{
				try {
					Thread.sleep(m_current.m_expires - now);
				}
				catch(InterruptedException e)
				{
					// An interrupt for a cancelled timer removes it; otherwise the loop re-reads
					// the head, which may now be a newer timer, or puts back a restarted one.
					if (m_current.m_cancel && !m_current.m_restart)
					{
						// if timer was cancelled, remove from queue
						m_timers.removeElement(m_current);
					}
					continue;
				}
			}
			synchronized(pauseLock) {			
				while (paused) {
					try { pauseLock.wait();
					} catch(InterruptedException e) {}
				}
			}
			m_timers.removeElement(m_current);
			// the timer is expired. remove it from the list. Ask the listener and add it again if necessary.
			if (!m_current.m_cancel)
			{
				// Checking cancel after the callback stops a timer cancelled inside timerExpired
				// from being armed again.
				if (m_current.m_timeout.timerExpired(m_current.m_user) && !m_current.m_cancel)
				{
					m_current.restartTimer();
				}
			} else {
					// restart() sets both flags, so a cancelled timer marked for restart is put
					// back with a fresh full interval.
					if (m_current.m_restart) 
						m_current.restartTimer();
			}
			m_current.m_cancel=false;
			m_current.m_restart=false;
		} // end loop
		m_timer=null;
		m_current=null;
	}

	/**
	 * Restart the timer. Marks it cancelled and to be restarted, then wakes the timer thread.
	 */
	public synchronized void restart()
	{
		// With no timer thread running the timer is no longer listed, so it is added again.
		if (m_timer == null) {
			restartTimer();
			return;
		}
		m_cancel = true;
		m_restart = true;
		m_timer.interrupt();
	}
	
	/**
	 * Cancel the timer. Marks it cancelled and wakes the timer thread.
	 */
	public synchronized void cancel()
	{
		if (m_timer!=null) {
			m_cancel = true;
			m_timer.interrupt();
		}
	}

	/**
	 * get the time between each expiration
	 * 
	 * @return Time in millisecondes
	 */
	public long getInterval()
	{
		return m_tvalue;
	}

	/**
	 * change the time between each expiration. The new value takes effect the next time the timer is restarted.
	 * 
	 * @param time
	 *            New Time in milliseconds.
	 */
	public synchronized void setInterval(long time)
	{
		m_tvalue = time;
	}

}
