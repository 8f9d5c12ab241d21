package com.valbevan.fusionreactor.plugin.template.sections.custom;

/**
 * A section of HTML text: custom type "text" with value "content".
 */
public class TextSection extends CustomSection {

	public TextSection( String id, String content ) {
		this( id, content, "" );
	}

	public TextSection( String id, String content, String title ) {
		super( id, title, "text" );
		addValue( "content", content );
	}
}
