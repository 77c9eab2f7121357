package com.zenlevio.dawnofcivilization;

/**
 * Stopwatch class
 * Use method start(), pause(), result can be get using getMillis, getSeconds, getMinutes etc.
 */

public class Stopwatch
{
	private long dur   = 0; // milliseconds
	private long start = 0;
	private boolean active = false;
	
	/**
	 * @return elapsed seconds from start to this function called real time
	 */
	public double checkRealTime(){
		return ( (double) System.currentTimeMillis() - start ) / 1000;
	}
	
	public void start(){
		this.start = System.currentTimeMillis();
		this.active = true;
	}
	
	public void pause(){
		if (this.active) {
			this.dur += System.currentTimeMillis() - this.start;
		}
		this.active = false;
	}
	
	public void reset() {
		this.start = 0;
		this.dur = 0;
		this.active = false;
	}
	
	public void restart(){
		reset();
		this.start();
	}
	
	public long getMillis() {
		if (this.active) {
			return this.dur + System.currentTimeMillis() - start;
		}
		return this.dur;
	}
	
	public double getSeconds() {
		if (this.active) { return ( (double) this.dur + System.currentTimeMillis() - start ) / 1000; }
		return ( (double) this.dur ) / 1000;
	}
	
	public double getMinutes() {
		if (this.active) { return ( (double) this.dur + System.currentTimeMillis() - start ) / 60000; }
		return ( (double) this.dur ) / 60000;
	}

}
