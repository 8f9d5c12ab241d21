package com.valbevan.fusionreactor.event;

import com.valbevan.fusionreactor.marker.Marker;

public class MarkerSetEvent extends BaseFusionEvent {

  public MarkerSetEvent(Marker marker, String signature, long deltaBaseline) {
    // The marker becomes the payload, and the marker's client address becomes the event's.
    super(signature, marker.getClientAddress(), marker, deltaBaseline);
  }

  public Marker getMarker(){
    return (Marker)getRawPayload();
  }
  
  public String toString(){
    return getMarker().toString();
  }
}
