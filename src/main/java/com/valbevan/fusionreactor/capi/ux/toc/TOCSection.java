package com.valbevan.fusionreactor.capi.ux.toc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TOC group of entries; its element list is live and may be changed while iterated.
 */
public class TOCSection extends TOCElement {
	private final List<TOCElement> elements = new CopyOnWriteArrayList<TOCElement>();
	private String icon;
	private boolean open;

	public TOCSection( String text, String name ) {
		this( text, name, "" );
	}

	public TOCSection( String text, String name, String url ) {
		super( text, name, url );
	}

	public TOCSection add( TOCElement element ) {
		element.setParent( this );
		elements.add( element );
		return this;
	}

	public void addFirst( TOCElement element ) {
		element.setParent( this );
		elements.add( 0, element );
	}

	public List<TOCElement> getElements() {
		return elements;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon( String icon ) {
		this.icon = icon;
	}

	/** Whether the section starts expanded. */
	public void setOpenState( boolean open ) {
		this.open = open;
	}
}
