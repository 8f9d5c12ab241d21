/*
 * Builds a JSON page description by writing keys into itself. The constructor sets type, id and
 * title. The add methods append sections, top controls, scripts and styles, and the set methods
 * write flags. Each addXSection method first adds a new section to the sections list, then returns
 * a builder wrapping that same section, so later builder calls change a section the page already
 * holds. Subclasses choose a different type through the protected constructor; PopUpPageBuilder
 * uses popup.
 */
package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.json.JsonElement;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.editor.EditorSection;
import com.valbevan.fusionreactor.plugin.template.sections.file.FileSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Builds a page, {type:page,id,title,sections[],...}; toJSONString renders what was added so far.
 */
public class PageBuilder extends JsonElement {

	/** Page refresh interval. */
	public enum RefreshValue {
		/**
		 * The seconds value is what refresh writes into the refresh map: None writes 0 and Five
		 * writes 5.
		 */
		None( 0 ), Five( 5 );

		private final int seconds;

		RefreshValue( int seconds ) {
			this.seconds = seconds;
		}
	}

	public PageBuilder( String id, String title ) {
		this( "page", id, title );
	}

	/**
	 * Public pages always pass "page" here, while subclasses supply their own type.
	 */
	protected PageBuilder( String type, String id, String title ) {
		set( "type", type );
		set( "id", id );
		set( "title", title );
		list( "sections" );
	}

	public void addSection( Section section ) {
		list( "sections" ).add( section );
	}

	/**
	 * The section is added before its builder is returned, so it appears on the page even if the
	 * builder is never used.
	 */
	public FormSectionBuilder addFormSection( String id, String title ) {
		FormSection section = new FormSection( id, title );
		addSection( section );
		return new FormSectionBuilder( section );
	}

	public TableSectionBuilder addTableSection( String id, String title ) {
		TableSection section = new TableSection( id, title );
		addSection( section );
		return new TableSectionBuilder( section );
	}

	/**
	 * Adds the section through the two-argument overload, then sets headers and widths on the
	 * returned builder.
	 */
	public TableSectionBuilder addTableSection( String id, String title, String[] headers, double[] widths ) {
		TableSectionBuilder builder = addTableSection( id, title );
		builder.setHeaders( headers, widths );
		return builder;
	}

	public CustomSectionBuilder addCustomSection( String id, String customType ) {
		// This form gives the custom section an empty title.
		return addCustomSection( id, "", customType );
	}

	public CustomSectionBuilder addCustomSection( String id, String title, String customType ) {
		return custom( new CustomSection( id, title, customType ) );
	}

	/** HTML text in a section of the given CSS class. */
	public CustomSectionBuilder addTextSection( String content, String className ) {
		// The id is "text_" plus the number of sections already added; a third section added this
		// way is named text_2.
		TextSection section = new TextSection( "text_" + list( "sections" ).size(), content );
		section.addValue( "class", className );
		return custom( section );
	}

	/**
	 * Shared by custom and text sections: adds the section, then wraps it in a builder.
	 */
	private CustomSectionBuilder custom( CustomSection section ) {
		addSection( section );
		return new CustomSectionBuilder( section );
	}

	/**
	 * Unlike the other section adders, this returns the section itself rather than a builder.
	 */
	public FileSection addFileSection( String id, String title, String content ) {
		FileSection section = new FileSection( id, title, content );
		addSection( section );
		return section;
	}

	/** The throwable and its stack in a read-only editor section. */
	public void addStackTraceSection( Throwable t, boolean showHeader, boolean lineNumbers, boolean gutter ) {
		// The full stack is printed into a string; t.toString() becomes the section title, and the
		// id is numbered by section count, like text sections.
		StringWriter stack = new StringWriter();
		t.printStackTrace( new PrintWriter( stack ) );
		EditorSection section = new EditorSection( "stacktrace_" + list( "sections" ).size(), t.toString(), stack.toString(), "text" );
		section.setReadOnly( true );
		section.setShowHeader( showHeader );
		section.setShowLineNumbers( lineNumbers );
		section.setShowGutter( gutter );
		addSection( section );
	}

	/**
	 * Top controls go in their own topControls list, apart from sections.
	 */
	public void addTopControl( IControl control ) {
		list( "topControls" ).add( control );
	}

	public ButtonControl addTopButton( String id, String label, String url ) {
		ButtonControl button = new ButtonControl( id, label, url );
		addTopControl( button );
		return button;
	}

	public ButtonControl addTopButton( String id, String label, String url, IControl.Icon icon ) {
		ButtonControl button = new ButtonControl( id, label, url, icon );
		addTopControl( button );
		return button;
	}

	/**
	 * Built through the three-argument overload, then marked disabled.
	 */
	public ButtonControl addTopButton( String id, String label, String url, boolean disabled ) {
		ButtonControl button = addTopButton( id, label, url );
		button.setDisabled( disabled );
		return button;
	}

	/** A button saving this page as the user's home page. */
	public void addSetHomePageButton() {
		set( "homePageButton", true );
	}

	/** A visible refresh control starting at the given interval. */
	public void addRefreshControl( RefreshValue value ) {
		refresh( value, false );
	}

	/** Refreshes the page at the given interval with no control shown. */
	public void addHiddenRefreshTimer( RefreshValue value ) {
		refresh( value, true );
	}

	/**
	 * The visible and hidden refresh forms differ only in the hidden flag written here, and both
	 * use the enum's seconds.
	 */
	private void refresh( RefreshValue value, boolean hidden ) {
		map( "refresh" ).put( "seconds", value.seconds );
		map( "refresh" ).put( "hidden", hidden );
	}

	/** A script to load: a path, or "func://" followed by script text. */
	public void addJsSource( String source ) {
		// Each call appends one entry, so several scripts can be listed.
		list( "js" ).add( source );
	}

	public void addJavaScriptSource( String source ) {
		addJsSource( source );
	}

	public void addCssSource( String source ) {
		list( "css" ).add( source );
	}

	public void setFooter( String footer ) {
		set( "footer", footer );
	}

	/** An outcome shown above the page; null shows none. */
	public void setResponse( ResponsePage response ) {
		set( "response", response );
	}

	public void setShowHeading( boolean showHeading ) {
		set( "showHeading", showHeading );
	}

	public void setShowToc( boolean showToc ) {
		set( "showToc", showToc );
	}
}
