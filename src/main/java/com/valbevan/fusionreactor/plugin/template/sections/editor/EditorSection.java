/*
 * Carries an editor's text, its syntax mode and its display flags as section JSON, each flag
 * written only once its setter is called.
 */
package com.valbevan.fusionreactor.plugin.template.sections.editor;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * A text editor section; mode names the content's syntax.
 */
public class EditorSection extends Section {

	public EditorSection( String id, String title, String content, String mode ) {
		super( "editor", id, title );
		set( "content", content );
		set( "mode", mode );
	}

	public void setReadOnly( boolean readOnly ) {
		set( "readOnly", readOnly );
	}

	/**
	 * Written under "gutter", not "showGutter".
	 */
	public void setShowGutter( boolean showGutter ) {
		set( "gutter", showGutter );
	}

	/**
	 * Written under "lineNumbers".
	 */
	public void setShowLineNumbers( boolean showLineNumbers ) {
		set( "lineNumbers", showLineNumbers );
	}
}
