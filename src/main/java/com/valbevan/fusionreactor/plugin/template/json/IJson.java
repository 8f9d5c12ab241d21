package com.valbevan.fusionreactor.plugin.template.json;

/**
 * An object that renders itself as JSON.
 */
public interface IJson {
	String toJSONString();
}
