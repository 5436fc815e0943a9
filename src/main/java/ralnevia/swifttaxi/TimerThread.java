package ralnevia.swifttaxi;

class TimerThread extends Thread
	{
		private Timer m_timer;
		boolean running=true;

		public TimerThread(Timer timer)
		{
			m_timer = timer;
			setDaemon(true);
			start();
		}

		/**
		 * The main class run method. this method is called by the java virtual machine.
		 * 
		 */
		public void run()
		{
			while(running) {
				try {
					// This thread serves a single timer; a cancelled one keeps looping, so it
					// spins until running is cleared.
					long delay = m_timer.getExpiration() - System.currentTimeMillis();
					if (delay > 0)
					{
						sleep(delay);
					}
					if (m_timer.isCancelled())
					{
						continue;
					}
					if (m_timer.getTimeOut().timerExpired(m_timer.getUser()))
					{
						// After a restart the loop sleeps until the new expiry; returning false
						// ends the thread.
						m_timer.restartTimer();
						continue;
					}
					break;
				} catch(InterruptedException e)
				{
				}
			}
		}
	}
