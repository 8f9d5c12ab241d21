package com.valbevan.fusionreactor.event;

import java.net.InetAddress;

public abstract class BaseFusionEvent implements FusionEvent {
  private long generationTime;

  private String generatingClassSignature;

  private Object payload;

  private InetAddress clientAddress;

  private long deltaBaseline;

  protected BaseFusionEvent(String generatingClassSignature,
      InetAddress clientAddress, Object payload, long deltaBaseline) {
    // Fixed at construction, in milliseconds since the epoch.
    this.generationTime = System.currentTimeMillis();
    this.generatingClassSignature = generatingClassSignature;
    this.clientAddress = clientAddress;
    this.payload = payload;
    this.deltaBaseline = deltaBaseline;
  }

  /**
   * Builds an event with no client address, so getClientAddress returns null.
   */
  protected BaseFusionEvent(String generatingClassSignature, Object payload, long delatBaseline) {
    this(generatingClassSignature,null,payload,delatBaseline);
  }

  public Object getRawPayload() {
    return payload;
  }

  public long getGenerationTime() {
    return generationTime;
  }

  public InetAddress getClientAddress() {
    return clientAddress;
  }

  public String getGeneratingClassSignature() {
    return generatingClassSignature;
  }
  
  /**
   * Time from baseline to generation. For example, a baseline of 1000 and generation at 1250 give
   * 250. The result is meaningful only if the baseline comes from the same millisecond clock.
   */
  public long getDelta(){
    return this.generationTime - this.deltaBaseline;
  }
}
