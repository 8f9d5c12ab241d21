/*
 * Offers two serializations of a list as a declarative service: JSON text through the toolkit's
 * SerializeJson, and binary Smile through one Jackson ObjectMapper built on a SmileFactory.
 * Jackson's checked JsonProcessingException is rethrown as UncheckedIOException, so callers of
 * serializeWith handle no checked exception.
 */
package com.valbevan.fusionreactor.osgi;

import java.io.UncheckedIOException;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Serializes lists of maps as JSON text (the page toolkit's JSON) or as Smile (Jackson).
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IJsonSerializer.class)
public class JsonSerializer implements IJsonSerializer {
	/**
	 * Built once per component instance and reused for every serializeWith call.
	 */
	private final ObjectMapper smile = new ObjectMapper( new SmileFactory() );

	@Override
	public String serialize( List list ) {
		return SerializeJson.toJSONString( list );
	}

	@Override
	public byte[] serializeWith( List list, Type type ) {
		try {
			// Smile is the only Type constant, so the mapper needs no choice by type.
			return smile.writeValueAsBytes( list );
		} catch ( JsonProcessingException e ) {
			throw new UncheckedIOException( e );
		}
	}
}
