package com.obnetia.xmlrpc;

import com.obnetia.sixdegrees.localbrain.SignalThrower;

/**
 * The signal thrower XMLRPCServlet loads on every OS but Windows. Nothing says how a
 * Mac catcher was reached, so it has only what SignalThrower gives it.
 */
public class MacSignalThrower extends SignalThrower {
  public MacSignalThrower() {
  }
}
