/*
 * Keeps a pool of CICSConnection objects that callers lease with getPoolService and hand back with
 * releasePoolService. A lease searches round-robin for a free connection. If none is free, it
 * grows the pool by cloning the first connection, or, once maxPoolSize is reached, waits
 * timeBetweenRetries milliseconds and retries once. Settings come from XML attributes in
 * persistentFrom, and connections arrive through addElement. When cleanupTime is positive, a
 * background thread resizes the pool every cleanupTime seconds toward the recent peak demand plus
 * a spare percentage. poolSem guards the pool and counters shared between callers and that thread.
 */
package com.obmerex.cte.services.cics;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.JavaExtensions;
import com.obmerex.cte.base.PersistentObject;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CICSResource extends Service implements Runnable{

  public static final String COMPID = "->CICS"; // Name of component.


  /**
   * Index of the connection handed out last; -1 makes the next search start at element 0.
   */
  int indexOfLastSession;
  /**
   * Configured size, also appended to each clone's name and incremented for every clone, so clone
   * names differ.
   */
  int size;

  /**
   * Copy of size taken in initInstance; shrinking never takes the pool below this.
   */
  int initialSize;
  Vector pool;
  Object poolSem;
  /**
   * Zero means getPoolService may grow the pool without limit.
   */
  int maxPoolSize = 0;
  /**
   * Milliseconds waited before the single retry in getPoolService.
   */
  long timeBetweenRetries = 2 * 1000;

  private boolean threadIsAlive = false;
  private Thread cleanerThread;
  /**
   * Seconds between cleaner passes; zero means no cleaner thread.
   */
  int cleanupTime = 0;
  /**
   * Connections currently leased: incremented on each lease, decremented on each release.
   */
  int requestsCount = 0;
  /**
   * Peak of requestsCount since the last cleaner pass.
   */
  int maxConcurrents = 0;
  /**
   * Percentage added to the peak when the cleaner computes the target pool size.
   */
  int spare = 0;

  /**
   * Running totals of leases and releases.
   */
  long allocatedConn = 0;
  long returnedConn = 0;


/***************************************************************************\
|*                          CONSTRUCTORS                                   *|
\***************************************************************************/
/**
 * Specified constructor
 */
public CICSResource() {
  initialize();
}


/**
 * Specified constructor
 * @param aName - name to access this type of Service
 */
public CICSResource(String aName) throws IOException {
  super(aName);
  initialize();
}


/***************************************************************************\
|*                             SERVICES                                    *|
\***************************************************************************/

public boolean areAllServicesOffline() {
  // Stops at the first connection that is not offline; an empty pool reports true.
  boolean aBoolean = true;
  Enumeration elements = pool.elements();
  CICSConnection aService;
  while (elements.hasMoreElements() && aBoolean) {
    aService = (CICSConnection) elements.nextElement();
    aBoolean = aService.isOffline();
  }
  Trace.trace(COMPID,"L","I", getName(), "areAllServicesOffline : " + aBoolean);
  return aBoolean;
}


public void closeAll() {
  Trace.trace(COMPID,"L","I", getName(), "closeAll");
  Enumeration elements = pool.elements();
  // A failing close is traced and the loop goes on to the next connection.
  while(elements.hasMoreElements())
    try{
      ((CICSConnection) elements.nextElement()).ccClose();
    } catch(Exception e) {
      Trace.trace(COMPID,"H,M,L","D,I,W,E,S,T", getName(),"ccClose exception "+e.toString());
    }
}


/**
 * it frees all sessions in the pool.
 */
protected void freeAll() {
  Trace.trace(COMPID,"L","I",getName(), "freeAll");
  Enumeration elements = pool.elements();
  while(elements.hasMoreElements())
    ((CICSConnection) elements.nextElement()).setInUse(false);
}


/**
 * It answers a session from the pool ( the session is set used )
 * @return next Session in the pool not currently used.
 */
public CICSConnection getPoolService() {
  return getPoolService(true);
}


/**
 * It answers a session from the pool ( the session is set used )
 * @return next Session in the pool not currently used.
 */
private synchronized CICSConnection getPoolService(boolean newChance) {
  // Synchronized on this so wait() can be called below; poolSem is taken separately for the pool
  // and counters.
  CICSConnection aFreeSession = null;
  synchronized (poolSem) {
    // search starts after the last session handed out, then wraps around
    for (int i = indexOfLastSession+1 ; i < pool.size(); i++) {
      CICSConnection aSession = (CICSConnection)pool.elementAt(i);
      if (aSession.isFree()) {
        aFreeSession = aSession;
        indexOfLastSession = i;
        aSession.setInUse(true);
        requestsCount++;
        maxConcurrents = Math.max(requestsCount, maxConcurrents);
        break;
      }
    }

    // Nothing free after the last index: search the front of the pool, from 0 up to the last
    // index.
    if (aFreeSession == null) {
      // The pool may have shrunk since the index was stored, so it is clamped to the last valid
      // position.
      if(indexOfLastSession > pool.size() - 1) indexOfLastSession = pool.size() - 1;
      for(int i = 0 ; i <= indexOfLastSession; i++) {
        CICSConnection aSession = (CICSConnection)pool.elementAt(i);
        if (aSession.isFree()) {
          aFreeSession = aSession;
          indexOfLastSession = i;
          aSession.setInUse(true);
          requestsCount++;
          maxConcurrents = Math.max(requestsCount, maxConcurrents);
          break;
        }
      }
    }
  }
  // If the lease took the last element, reset to -1. Example: with 3 connections, leasing index 2
  // sets it to -1, so the next search begins at 0.
  if (indexOfLastSession + 1 == pool.size()) {indexOfLastSession = -1;}
  if (aFreeSession != null) {
    Trace.trace(COMPID,"L","I",getName(),"getPoolService: service " + indexOfLastSession + " obtained " + aFreeSession.getName());
  }else{
    // Growth is refused only when a nonzero maxPoolSize has been reached.
    if( maxPoolSize != 0  &&  pool.size() >= maxPoolSize){
      // A first call waits once and retries with newChance false, so a second failure returns null
      // instead of waiting again.
      if(newChance && timeBetweenRetries > 0) {
        try{
          wait(timeBetweenRetries);
        }catch(InterruptedException ie){
          Thread.currentThread().interrupt();
        }
        return(getPoolService(false));
      }
      else
        Trace.trace(COMPID,"L","I",getName(),"getPoolService: No free service obtained.");
    }
    else{
      // New connections are cloned from element 0; with an empty pool the exception is printed and
      // null is returned.
      try{
        synchronized(poolSem) {
          aFreeSession = ((CICSConnection) pool.elementAt(0)).cloneCICSConnection();
          // The suffix is size before the increment, e.g. with size 4 the clone's name ends in 4.
          aFreeSession.setName(aFreeSession.getName() + size);
          insertService(aFreeSession);
          aFreeSession.setInUse(true);
          requestsCount++;
          size++;
          maxConcurrents = Math.max(requestsCount, maxConcurrents);
        }
        Trace.trace(COMPID, "L", "I", getName(),
            "getPoolService: service " +
            indexOfLastSession + " obtained " +
            aFreeSession.getName());
      }catch(Exception e){
        System.err.println("getPoolService: obtained exception:"+CTEConstance.getThrowableStackMsg(e));
      }
    }
  }
  // Only successful leases are counted in allocatedConn.
  if(aFreeSession != null)
  synchronized(poolSem) {
    try{
      allocatedConn++;
    }catch(Exception e){
      allocatedConn=0;
    }
  }
  return aFreeSession;
}


/**
 * looks for a session with a specified name
 * @return first Session in the pool matching the given name (null if not found).
 */
protected CICSConnection getSessionWithName(String name) {
  // name must not be null, since equals is called on it; the first match wins.
  for (int i=0; i< pool.size(); i++) {
    if (name.equals(((CICSConnection) pool.elementAt(i)).getName()))
      return (CICSConnection) pool.elementAt(i);
  }
  return null;
}


/**
 * Initialize the info concerning the connection pool
 */
private void initialize() {
  poolSem = new Object();
  pool = new Vector();
  indexOfLastSession = -1;
}


/**
 * Initialize pool from the passed XML Node.
 */
public Object persistentFrom(Node node) {
  // Unknown attributes are ignored, and a non-numeric value for any numeric attribute raises
  // IllegalArgumentException naming the attribute.
  NamedNodeMap nnm = node.getAttributes();
  for (int i=0; i<nnm.getLength(); i++) {
    Node n = nnm.item(i);
    String nm = n.getNodeName().trim();
    String vl = n.getNodeValue();
    if (nm.equals("id")) {
      setName(vl);
    }
    else if(nm.equals("size")){
      try{
        // Only records the count; connections themselves come through addElement.
        size = new Integer(vl).intValue();
      }catch(NumberFormatException nfe){
        throw new IllegalArgumentException("Attribute 'size' has to be numeric integer ("+vl+").");
      }
    }
    else if(nm.equals("maxPoolSize")){
      try{
        maxPoolSize = new Integer(vl).intValue();
      }catch(NumberFormatException nfe){
        throw new IllegalArgumentException("Attribute 'maxPoolSize' has to be numeric integer  ("+vl+").");
      }
    }
    else if(nm.equals("timeBetweenRetries")){
      try{
        timeBetweenRetries = new Long(vl).longValue();
      }catch(NumberFormatException nfe){
        throw new IllegalArgumentException("Attribute 'timeBetweenRetries' has to be numeric long  ("+vl+").");
      }
    }
    else if(nm.equals("spare")){
      try{
        spare = new Integer(vl).intValue();
      }catch(NumberFormatException nfe){
        throw new IllegalArgumentException("Attribute 'spare' has to be numeric integer  ("+vl+").");
      }
    }
    else if(nm.equals("cleanupTime")){
      try{
        cleanupTime = new Integer(vl).intValue();
      }catch(NumberFormatException nfe){
        throw new IllegalArgumentException("Attribute 'cleanupTime' has to be numeric integer  ("+vl+").");
      }
    }
  }
  // The cleaner thread is started only for a positive cleanupTime.
  if(cleanupTime > 0){
    initInstance();
  }
  return this;
}

public void addElement(PersistentObject element){
  // Null elements are skipped; any other element must be a CICSConnection or the cast throws
  // ClassCastException.
  if(element != null)
    insertService((CICSConnection)(Object)element);
}

public void initInstance(){
  // Fixes the shrink floor at the configured size, so it must run after size is set.
  initialSize = size;
  try{
    if(cleanupTime != 0){
      cleanerThread = new Thread(this);
      // Set before start so run's loop condition holds on its first check.
      threadIsAlive = true;
      cleanerThread.start();
    }
  }catch(Exception e){
    String eMessage = "problems initializing cleaner thread, error:";
    Trace.trace(COMPID, "H,M,L","D,I,W,E,S,T", COMPID, eMessage+e);
    throw new IllegalStateException("Error in cleaner thread");
  }
}
/**
 * It inserts a new session into the pool
 * @param aService - sessionClient to be inserted
 */
public void insertService(CICSConnection aService) {
  Trace.trace(COMPID,"L","I",getName(),"insertService : " + aService.toString());
  pool.addElement(aService);
}

public boolean isThreadIsAlive(){
  return threadIsAlive;
}
/**
 * It releases the session (unused)
 */
public void releasePoolService(CICSConnection aConnection) {
  // Call once per connection obtained; each call lowers requestsCount regardless of the
  // connection's previous state.
  Trace.trace(COMPID,"L","I",getName(),"releasePoolService : " + aConnection.toString());
  synchronized (poolSem) {
    aConnection.setInUse(false);
    requestsCount--;
    try{
      returnedConn++;
    }catch(Exception e){
      returnedConn=0;
    }
  }
}


/**
 * removes all sessions from the pool.
 */
protected void removeAll() {
  // The enumeration is fetched again after each removal because removal changes the Vector; this
  // ends only once every connection has been removed, which terminate ensures by freeing all
  // first.
  Trace.trace(COMPID,"L","I",getName(), "removeAll");
  // remove
  for(Enumeration elements = pool.elements(); elements.hasMoreElements(); elements = pool.elements())
    removeService((CICSConnection) elements.nextElement());
}


/**
 * It removes the aSession from the pool.
 * @param aService - sessionClient to be removed
 */
public void removeService(CICSConnection aService) {
  Trace.trace(COMPID,"L","I",getName(),"removeService : " + aService.toString());
  synchronized (poolSem) {
    // Leased connections that are online are left in the pool untouched.
    if(aService.isFree()||aService.isOffline()){
      try{
        pool.removeElement(aService);
      }catch(Exception ee){
        System.err.println("in CICSResouce.removeService,exception:"+CTEConstance.getThrowableStackMsg(ee));
      }
      aService.terminate();
    }
  }
}


/**
 * It resizes the pool. (internal method)
 */
private void resizePool(long newSize) {
  Trace.trace(COMPID,"L","I",getName(),"Resizing communications pool.");
  // Growth is capped by maxPoolSize, so with maxPoolSize 0 this branch adds nothing.
  if (newSize > pool.size()) {
    newSize = Math.min(newSize, maxPoolSize);
    while (pool.size() < newSize) {
      try{
        synchronized(poolSem) {
          CICSConnection aSession = ((CICSConnection) pool.
                                    elementAt(0)).
                                    cloneCICSConnection();
          aSession.setName(aSession.getName() + size);
          insertService(aSession);
          aSession.setInUse(false);
          size++;
        }
      }catch(Exception e){
        // A clone failure stops growth instead of retrying endlessly.
        System.err.println("Exception creating pool instances:"+CTEConstance.getThrowableStackMsg(e));
        break;
      }
    }
  } else {
    Enumeration elements = pool.elements();
    // Shrinking removes only free connections and stops at the larger of the target and
    // initialSize; leased ones are kept.
    while (elements.hasMoreElements()&&(pool.size() > Math.max(newSize, initialSize))) {
      CICSConnection aSession = (CICSConnection) elements.nextElement();
      synchronized (poolSem) {
        if (aSession.isFree()) {
          removeService(aSession);
        }
      }
    }
  }
}


/**
 * Cleaner thread body: periodically resizes the pool
 */

public void run() {
  try{
    // Sleeps before the first pass; the loop ends only when threadIsAlive is cleared, noticed
    // after the current sleep.
    for(Thread.sleep(cleanupTime*1000); isThreadIsAlive(); Thread.sleep(cleanupTime*1000)) {
      // resize the pool
      resizePool(Math.round(maxConcurrents * (1.0 + 0.01 * spare)));
      synchronized(poolSem) {
        // Restart peak tracking from current demand so the next pass reflects only the next
        // interval.
        maxConcurrents = requestsCount;
      }
    }
    cleanerThread = null;
  } catch(Exception e) {
    String eMessage = "problems monitoring pool, error:";
    Trace.trace(COMPID, "H,M,L","D,I,W,E,S,T", COMPID, eMessage+e);
  }
}


/**
 * Removes all services in the pool
 */
public void terminate() {
  Trace.trace(COMPID,"L","I",getName(), "terminate");
  // Tells the cleaner loop to stop after its current sleep.
  threadIsAlive = false;
  synchronized (poolSem) {
    // Freeing first makes every connection removable, so removeAll can empty the pool.
    freeAll();
    removeAll();
  }
}

/***************************************************************************\
|*                               GETTER                                    *|
\***************************************************************************/
public Vector getPool(){
  // Returns the live Vector, not a copy.
  return pool;
}

public boolean getIdenticalElements(){
  return true;
}

public int getSize(){
  return size;
}

public int getMaxPoolSize(){
  return maxPoolSize;
}

public int getSpare(){
  return spare;
}

public long getTimeBetweenRetries(){
  return timeBetweenRetries;
}

public int getCleanupTime(){
  return cleanupTime;
}

public int getRequestsCount(){
  return requestsCount;
}

public int getMaxConcurrents(){
  return maxConcurrents;
}

public long getAllocatedConn(){
  return allocatedConn;
}

public long getReturnedConn(){
  return returnedConn;
}

/***************************************************************************\
|*                               SETTER                                    *|
\***************************************************************************/
public void setIdenticalElements(boolean aBoolean){
}//in this instance the elements are made always identical.

public void setSize(int aSize){
  size = aSize;
}

public void setMaxPoolSize(int aMaxPoolSize){
  maxPoolSize = aMaxPoolSize;
}

public void setSpare(int aSpare){
  spare = aSpare;
}

public void setTimeBetweenRetries(int aTime){
  // Milliseconds, widened to long.
  timeBetweenRetries = aTime;
}

public void setCleanupTime(int aTime){
  cleanupTime = aTime;
}

/***************************************************************************\
|*                           TO CONFIGURATION                              *|
\***************************************************************************/
/**
 * Returns a string containing a representation of this pool
 */
public String toString(){
 // Builds a configuration element in the form persistentFrom reads.
 String s = "<CICSResource ";
 if(getName() != null && getName().length() > 0)
   s += "id= "+ JavaExtensions.doubleQuote( getName() ) +" ";
 // Reports the current number of connections, not the size field.
 s += "size= "+ JavaExtensions.doubleQuote( (new Integer(pool.size())).toString() ) +" ";
 s += "maxPoolSize= "+ JavaExtensions.doubleQuote( (new Integer(maxPoolSize)).toString() ) +" ";
 s += "spare= "+ JavaExtensions.doubleQuote( (new Integer(spare)).toString() ) +" ";
 s += "timeBetweenRetries= "+ JavaExtensions.doubleQuote( (new Long(timeBetweenRetries)).toString() ) +" ";
 s += "cleanupTime= "+ JavaExtensions.doubleQuote( (new Integer(cleanupTime)).toString() ) +" ";
 s += "/>";
 return s;
}

}
