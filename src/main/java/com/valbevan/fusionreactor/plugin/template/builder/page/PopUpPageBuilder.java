/*
 * Builds a page whose type is popup instead of page, adding a bottomControls list alongside
 * everything PageBuilder offers. addBottomButton creates a ButtonControl, appends it there and
 * returns it.
 */
package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

/**
 * Builds a popup page, with buttons along its bottom.
 */
public class PopUpPageBuilder extends PageBuilder {

	public PopUpPageBuilder( String id, String title ) {
		super( "popup", id, title );
	}

	public IControl addBottomButton( String id, String label, String url ) {
		ButtonControl button = new ButtonControl( id, label, url );
		addBottomControl( button );
		return button;
	}

	public void addBottomControl( ButtonControl control ) {
		list( "bottomControls" ).add( control );
	}
}
