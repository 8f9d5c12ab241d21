package com.valbevan.fusionreactor.plugin.template.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the page model: a JSON object made of the properties set so far, in the order set.
 */
public abstract class JsonElement implements IJson {
	protected final Map<String, Object> json = new LinkedHashMap<String, Object>();

	public void set( String key, Object value ) {
		json.put( key, value );
	}

	public Object get( String key ) {
		return json.get( key );
	}

	/**
	 * The list held under key, created on first use.
	 */
	@SuppressWarnings("unchecked")
	public List<Object> list( String key ) {
		Object list = json.get( key );
		if ( !(list instanceof List) ) {
			list = new ArrayList<Object>();
			json.put( key, list );
		}
		return (List<Object>) list;
	}

	/**
	 * The map held under key, created on first use.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> map( String key ) {
		Object map = json.get( key );
		if ( !(map instanceof Map) ) {
			map = new LinkedHashMap<String, Object>();
			json.put( key, map );
		}
		return (Map<String, Object>) map;
	}

	@Override
	public String toJSONString() {
		return SerializeJson.toJSONString( json );
	}

	@Override
	public String toString() {
		return toJSONString();
	}
}
