package com.valbevan.fusionreactor.plugin.template.sections.file;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * A section showing a file's text, such as a log.
 */
public class FileSection extends Section {

	public FileSection( String id, String title, String content ) {
		super( "file", id, title );
		set( "content", content );
	}
}
