package com.valbevan.fusionreactor.plugin.template.page.controls;

/**
 * A button: opens url, or runs its event function with the url when one is set.
 */
public class ButtonControl extends BaseControl {

	public ButtonControl( String id, String label, String url ) {
		super( "button", id, label );
		set( "url", url );
	}

	public ButtonControl( String id, String label, String url, String event ) {
		this( id, label, url );
		set( "event", event );
	}

	public ButtonControl( String id, String label, String url, Icon icon ) {
		this( id, label, url );
		set( "icon", icon.name() );
	}

	public ButtonControl( String id, String label, String url, Icon icon, String event ) {
		this( id, label, url, icon );
		set( "event", event );
	}

	/** Client function run after the event, with its arguments. */
	public void setAfter( String function, String[] args ) {
		set( "after", function );
		set( "afterArgs", args );
	}

	/** Client function run before the event; it may cancel it. */
	public void setBefore( String function ) {
		set( "before", function );
	}

	public void setShowLabel( boolean showLabel ) {
		set( "showLabel", showLabel );
	}
}
