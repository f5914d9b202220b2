package com.obnetia.sixdegrees.localbrain;

import java.util.Hashtable;

/**
 * Base thrower with signal codes 0 to 4. Here throwSignal and removeThrower do nothing.
 */
public class SignalThrower {

  /** Properties Hash */
  protected Hashtable mProperties = null;

  /** Do-nothing signal used to build enumeration of signals */
  public static final int kBrainSignal_Undefined = 0;
  
  /** Active Noun has changed */
  public static final int kBrainSignal_ActiveNounChanged = 1;

  /** Active Noun was cleared */
  public static final int kBrainSignal_ActiveNounCleared = 2;

  /** Legend data has changed */
  public static final int kBrainSignal_LegendDataChanged = 3;
  
  /** Recent Noun list was updated */
  public static final int kBrainSignal_RecentNounsChanged = 4;

  /**
   * Default Constructor
   */
  public SignalThrower() {
  }  
  
  /**
   * Returns the properties of this thrower.
   *
   * @return the properties hash
   * @exception SignalThrowerException
   */
  public Hashtable establishThrower() throws SignalThrowerException {
    // Returns the same table passed to setProperties, or null if none has been set.
    return mProperties;
  }

  public void removeThrower() throws SignalThrowerException {
  }

  /**
   * Sets the properties attribute of the SignalThrower object
   *
   * @param inProperties The new properties value
   */
  public void setProperties(Hashtable inProperties) {
    // Keeps the caller's table itself, so the caller's later changes show through.
    mProperties = inProperties;
  }

  public void throwSignal(int viSignal) throws SignalThrowerException {
  }


}
