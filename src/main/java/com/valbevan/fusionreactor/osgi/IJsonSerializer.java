package com.valbevan.fusionreactor.osgi;

import java.util.List;

/**
 * Serializes lists of maps as JSON text or in a binary JSON format.
 */
public interface IJsonSerializer {

	/** Binary formats. */
	enum Type {
		Smile
	}

	String serialize( List list );

	byte[] serializeWith( List list, Type type );
}
