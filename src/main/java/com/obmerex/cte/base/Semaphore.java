package com.obmerex.cte.base;

import java.sql.Timestamp;
import java.util.Date;

 /**
 * Utility class used to control Threads synchronization. Use Semaphore when
 * two or more threads have to access to the critical section in a mutual exclusive
 * way.<BR><BR>
 * Simulate the function of Java.lang.Object.wait/notify method which issues the system
 * clock signal to awake the waiting or sleep, the Semaphore class provides methods wait/notify to 
 * control the behavior of Thread instances. When a Thread entry the critical section, all it needs should
 * be a single call to  <code><b>wait</b></code> method to suspend itself, then when there is need to wake its
 * fellows up, the application calls <code><b>notify</b></code> of a suspending Thread to issue the wake signal.<br>
 * As c-like interrupt/interruption, the instance of Semaphore class records signal times of notify method and
 * manages them by counter variable. Every wait function call consumes one signal and every notify call
 * issues one more signal.<br>
 * 
 *
 */
public class Semaphore {

    /**
     * signalsCounter is the counter indicating how many more times a Thread
     * has issued the notify method.<BR>
     * Signal is consumed every time a thread is suspended by wait method (not necessarily
     * the Thread has to leave waiting status). if counter is acquired to be negative, then
     * Thread is said to be suspended.<BR>
     * After processing a batch of waits on a given Semaphore, it in will have to clear
     * its signal counter by call of clearSignal method. <BR>
     */
    private int signalsCounter;
    /**
     * 0 serves both as the "no time limit" timeout and as the value the counter is reset to.
     */
    private static final int indefiniteWait = 0;
    
    /**
     * Indicates whether in the process of the last wait-call to the Semaphore it timed out
     * (<code>hasTimedOut()</code> returns <code>true</code>) or it did not (<code>hasTimedOut()</code> returns
     * <code>false</code>).
     */
    private boolean timedOut;

/**
 * Constructs a new instance of the class.
 */
public Semaphore() {
	signalsCounter = indefiniteWait;
	timedOut = false;
}


/**
 * Resets signals counter to <b>0</b>. 
 */
public void clearSignal() {
	setSignalsCounter(indefiniteWait);
}


/**
 * Counter access is synchronized, so hasSignals reads it under the same lock that signalOn and
 * waitOn hold.
 */
private synchronized int getSignalsCounter() {

	return signalsCounter;
}

public boolean hasSignals(){
	
	if (getSignalsCounter() > 0)  
		return true;
	else
		return false;		

}


	/**
	 *  For Timeout purpose.
	 *  This method will return true if and only if the last timed wait of the Semaphore
	 *  has been seating on a wait() for at least the given time in milliseconds.
	 */
	public boolean hasTimedOut() {
		return timedOut;
	}

	private synchronized void setSignalsCounter(int anInt) {

		signalsCounter = anInt;
	}

	private void setTimedOut(boolean aBoolean) {
		timedOut = aBoolean;
	}

	/**
	 * Issues one signal and wakes a single waiting thread.
	 */
	public synchronized void signalOn() {
		// The counter may be negative while threads wait. A signal moves -1 to 0, and notify wakes
		// one of them.
		setSignalsCounter(getSignalsCounter() + 1);
		notify();
	}
	/**
	 * Adds a single signal but wakes every waiter. Each waiter already decremented the counter on
	 * entry.
	 */
	public synchronized void signalOnAll() {
		setSignalsCounter(getSignalsCounter() + 1);
		notifyAll();
	}
	 
	/**
	 * Suspends the thread and awaits the notify signal, and the processing counter
	 * of signals by decrease.<br>
	 */
	public void waitOn() {
		
		waitOn(false, false);

	}
	
 
	/**
	 * waitOn(long aTimeOut) is equivalent with waitOn(aTimeOut, false, false);
	 * <br>
	 * See method below for detailed comments.
	 * @param aTimeOut
	 */
	public void waitOn(long aTimeOut) {
		waitOn(aTimeOut, false, false);
	}

    /**
     * waitOn method (with specification according addressed in the waitOn method) that
     * additionally makes possible to set a wait Time-Out in milliseconds. <br>
     * In case a time-out parameter greater than <b>0</b> is passed, and the wait times out, the method sets
     * an internal flag that is utilized by the <code>hasTimedOut()</code> method to give its information.
     * The value of the <code>hasTimedOut()</code> method is reset to <code>false</code> at each new waitOn operated on the Semaphore.<br>
     * aTimeOut must be <b>>= 0</b>; if it is <b>0</b> it is equivalent with the standard <code>waitOn()</code>
     * method (an indefinite wait). 
     * @param aTimeOut
     * @param waitEvenIfSignalAlreadyNotified boolean flag specifying whether to wait or not when a signal has been previously issued.
     * if set at <i>true</i> the method waits anyway, otherwise it consume something by signals.
     */
    public synchronized void waitOn(long aTimeOut, boolean waitEvenIfSignalAlreadyNotified, boolean resetSignals) {    	
    	// An interrupt ends the wait silently. The counter stays decremented and timedOut stays
    	// false.
    	try {
 			setTimedOut(false); 		
			// decrement the signals counter
			setSignalsCounter(getSignalsCounter()-1);		
			// Example: counter 1 becomes 0, so a signal is consumed without waiting. Counter 0
			// becomes -1, so the thread waits.
			boolean isSignalsCounterNegative = (getSignalsCounter() < 0);
			// With waitEvenIfSignalAlreadyNotified set, the thread waits even when a signal was
			// counted, and the decrement still applies.
			if (waitEvenIfSignalAlreadyNotified || isSignalsCounterNegative) {
				//Need to wait because...we don't have anything to consume or we told to wait even without signals
				if (aTimeOut <= 0) {
   					//wait indefinitely
 					wait();
				} else {
   						
   					Timestamp currentTimeBeforeWaitWithTimeOut = new Timestamp(new Date().getTime());

   					// wait releases the monitor so signalOn can run. Return can follow a notify,
   					// the timeout or a spurious wakeup, and the counter is not rechecked
   					// afterwards.
   					wait(aTimeOut);

     				//if the elapsed time reaches the time-out, set the timedOut flag
    				Timestamp now = new Timestamp(new Date().getTime());
    				// Judged by elapsed clock time only. With aTimeOut 500, waking at 500 ms or
    				// later counts as timed out, even if a notify arrived.
    				if (now.getTime() - 
    					currentTimeBeforeWaitWithTimeOut.getTime() >= aTimeOut) {
    					setTimedOut(true);
    					// no signal was consumed: give back the decrement
    					setSignalsCounter(getSignalsCounter()+1);
    				} 
				}				
			}
 			// Resets the counter to 0 after waiting. This drops pending signals and also the
 			// negative count left by other waiters.
 			if (resetSignals) {
 				clearSignal();
 			}				
    	} catch (InterruptedException ie) {
    		//do nothing
    	}
    	
   
    }
    /**
     * 
     * @param waitEvenIfSignalAlreadyNotified boolean flag specifying whether
     * to wait or not when a signal has been previously issued.
     * if set at <i>true</i> the method waits anyway, otherwise it will not 
     * wait.
     */
	public void waitOn(boolean waitEvenIfSignalAlreadyNotified, boolean resetSignals) {
		waitOn(indefiniteWait, waitEvenIfSignalAlreadyNotified, resetSignals);
	}
	
	/**
	 * Utility method which combines clearSignal with waitOn
	 */
	public void waitOnAndResetSignal() {
			
		waitOn(false, true);
	}
	
	/**
	 * Utility method which combines all features of: clearSignal & timedWaitOn
	 */
	public void waitOnAndResetSignal(long aTimeOut) {
			
		waitOn(aTimeOut, false, true);
	}   
}
