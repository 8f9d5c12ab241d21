package com.valbevan.fusionreactor.event;

import java.net.InetAddress;

/**
 * Events passed to FusionEventListener.handle. The payload type depends on the concrete event.
 */
public interface FusionEvent {

  public abstract Object getRawPayload();

  public abstract long getGenerationTime();

  public abstract InetAddress getClientAddress();

  public abstract String getGeneratingClassSignature();
  
  public abstract long getDelta();

}
