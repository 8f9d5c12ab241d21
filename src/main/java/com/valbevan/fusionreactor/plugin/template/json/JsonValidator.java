package com.valbevan.fusionreactor.plugin.template.json;

/**
 * Tells whether a text is well-formed JSON.
 */
public final class JsonValidator {

	private JsonValidator() {
	}

	public static boolean validateJson( String text ) {
		try {
			SerializeJson.deSerialize( text );
			return true;
		} catch ( IllegalArgumentException e ) {
			return false;
		}
	}
}
