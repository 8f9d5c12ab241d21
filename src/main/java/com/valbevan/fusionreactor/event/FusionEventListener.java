package com.valbevan.fusionreactor.event;

public interface FusionEventListener {
  /**
   * Called once for each event delivered to a registered listener, as EventLogger registers
   * itself.
   */
  public void handle(FusionEvent evt);
}
