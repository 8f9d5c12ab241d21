package com.valbevan.fusionreactor.event;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.util.logging.Level;

public class EventLogger implements FusionEventListener{
  private static EventLogger singleton = null;
  /**
   * Construction registers the listener, so the first instance() call is what starts logging.
   */
  protected EventLogger(){
    FusionReactor.addEventListener(this);
    if(FusionReactorService.logService.isLoggable("reactor", Level.INFO))
          FusionReactorService.logService.log("reactor", "EventLogger: instantiated and listening.");
  }
  public static EventLogger instance(){
    // Creates the single instance lazily on the first call.
    return singleton != null ? singleton : (singleton = new EventLogger());
  }
  
  public void handle(FusionEvent fe) {
    // The level check avoids building the message text when FINEST is off.
    if(FusionReactorService.logService.isLoggable("reactor", Level.FINEST))
      FusionReactorService.logService.log("reactor", Level.FINEST, "EventLogger: " + fe.getClass().getName() + " - " + fe.toString());
  }
  public String toString(){
    return "FusionReactor Event Logger (Event Listener)";
  }

}
