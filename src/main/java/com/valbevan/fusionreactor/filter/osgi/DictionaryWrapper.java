/*
 * Adapts a string map to the Dictionary API by forwarding each call to it, so changes made through
 * either view show in both. Keys and elements are enumerated in the map's own iteration order.
 */
package com.valbevan.fusionreactor.filter.osgi;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;

/**
 * A map seen as a Dictionary, for matching OSGi filters against it.
 */
public class DictionaryWrapper extends Dictionary<String, String> {
	private final Map<String, String> map;

	public DictionaryWrapper( Map<String, String> map ) {
		this.map = map;
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public Enumeration<String> keys() {
		return Collections.enumeration( map.keySet() );
	}

	@Override
	public Enumeration<String> elements() {
		return Collections.enumeration( map.values() );
	}

	@Override
	public String get( Object key ) {
		// Null means either a missing key or a key the map holds with a null value.
		return map.get( key );
	}

	@Override
	public String put( String key, String value ) {
		// Writes through to the wrapped map and returns its previous value for the key.
		return map.put( key, value );
	}

	@Override
	public String remove( Object key ) {
		return map.remove( key );
	}
}
