package com.valbevan.fusionreactor.plugin.template.helper;

import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Links between the UI pages, and the JSON bodies that tell the client to navigate.
 */
public final class Link {

	private Link() {
	}

	/** "?p=" + command. */
	public static String reactorCommand( String command ) {
		return "?p=" + command;
	}

	/** "?p=" + command + extra, the extra given with its leading "&". */
	public static String reactorCommand( String command, String extra ) {
		return reactorCommand( command ) + extra;
	}

	/** As reactorCommand, plus the TOC entry to highlight. */
	public static String reactorTocCommand( String command, String toc ) {
		return reactorCommand( command ) + "&__toc=" + toc;
	}

	public static String reactorTocCommand( String command, String extra, String toc ) {
		return reactorCommand( command, extra ) + "&__toc=" + toc;
	}

	/** An HTML anchor to a page. */
	public static String reactorCommandHref( String command, String extra, String text ) {
		return "<a href='" + reactorCommand( command, extra ) + "'>" + text + "</a>";
	}

	/** The landing page opening the given page. */
	public static String indexCommand( String command ) {
		return "findex.htm" + reactorCommand( command );
	}

	/** Body telling the client to load url in place of the current page. */
	public static String redirectCommand( String url ) {
		return navigate( "redirect", url );
	}

	/** Body telling the client to leave for url, a page of another instance. */
	public static String edRedirectCommand( String url ) {
		return navigate( "edRedirect", url );
	}

	private static String navigate( String type, String url ) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put( "type", type );
		body.put( "url", url );
		return SerializeJson.toJSONString( body );
	}
}
