package com.valbevan.fusionreactor.pages.enterprise.edds;

/**This gathers together everything pertaining to poll timing. */
public class PollData {
	public static final long UNSET = -1;
	private long lastPollStart = -1, lastPollEnd = -1, duration = -1;
	private Throwable throwable;

	/**
	 * Clears end, duration and error so nothing from the previous poll survives into this one.
	 */
	public synchronized void start(){
		lastPollStart = System.currentTimeMillis();
		lastPollEnd = -1;
		duration = -1;
		throwable = null;
	}
	
	public synchronized void end(){
		lastPollEnd = System.currentTimeMillis();
		duration = lastPollEnd - lastPollStart;
	}

	/**
	 * The error is recorded before end() so both become visible together under the same lock.
	 */
	public synchronized void endAbnormally(final Throwable throwable) {
		this.throwable = throwable;
		end();
	}

	public synchronized long duration(){
		return duration;
	}

	public synchronized Throwable throwable(){
		return throwable;
	}

	/**Returns the time, in ms, since the last time the poll operation was started.  If the poll was in progress during this call, then this
	 * will be the time since that operation began. Returns UNSET if no poll was ever started. */
	public synchronized long age(){
		// Returned as is, so callers get UNSET rather than a huge age computed from -1.
		if(lastPollStart==UNSET)
			return lastPollStart;
		return System.currentTimeMillis() - lastPollStart;
	}

	public synchronized long getEnd() {
		return lastPollEnd;
	}
}
