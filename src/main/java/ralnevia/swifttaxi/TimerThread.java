package ralnevia.swifttaxi;

class TimerThread extends Thread
	{
		private Timer m_work;
		boolean running=true;

		public TimerThread(Timer work)
		{
			m_work = work;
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
					long timer = m_work.getExpiration() - System.currentTimeMillis();
					if (timer > 0)
					{
						sleep(timer);
					}
					if (m_work.isCancelled())
					{
						continue;
					}
					if (m_work.getTimeOut().timerExpired(m_work.getUser()))
					{
						// After a restart the loop sleeps until the new expiry; returning false
						// ends the thread.
						m_work.restartTimer();
						continue;
					}
					break;
				} catch(InterruptedException e)
				{
				}
			}
		}
	}
