package com.valbevan.fusionreactor.plugin.template.page.controls;

/**
 * A search box; its event function runs as the user types.
 */
public class SearchControl extends BaseControl {

	public SearchControl( String id ) {
		super( "search", id, "" );
	}

	public void setPlaceHolder( String placeHolder ) {
		set( "placeholder", placeHolder );
	}
}
