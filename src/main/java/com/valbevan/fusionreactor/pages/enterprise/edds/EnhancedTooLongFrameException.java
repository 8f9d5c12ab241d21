/*
 * Extends the too-long-frame exception so that it also carries the HTTP message involved. Code
 * that catches it can then inspect that message through getFrame.
 */
package com.valbevan.fusionreactor.pages.enterprise.edds;

import io.netty.handler.codec.TooLongFrameException;
import io.netty.handler.codec.http.HttpMessage;

public class EnhancedTooLongFrameException extends TooLongFrameException {
	private final HttpMessage frame;

	public EnhancedTooLongFrameException(String message, HttpMessage frame) {
		super(message);
		this.frame = frame;
	}

	public HttpMessage getFrame() {
		return frame;
	}
}
