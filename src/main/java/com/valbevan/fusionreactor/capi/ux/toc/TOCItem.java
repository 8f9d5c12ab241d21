/*
 * A link entry of the TOC: besides the text, name and url kept by TOCElement, it holds how the
 * link opens, its target window and whether a separator follows it. The shorter constructors pass
 * null for the name, which then falls back to the text, and null for the target.
 */
package com.valbevan.fusionreactor.capi.ux.toc;

/**
 * A TOC link.
 */
public class TOCItem extends TOCElement {
	private final boolean openInNewWindow;
	private final boolean absoluteLink;
	private final String target;
	/**
	 * The only field that can change after construction; false until set.
	 */
	private boolean separatorAfter;

	public TOCItem( String text, boolean openInNewWindow, String url, boolean absoluteLink ) {
		this( text, null, openInNewWindow, url, absoluteLink );
	}

	public TOCItem( String text, String name, boolean openInNewWindow, String url, boolean absoluteLink ) {
		this( text, name, openInNewWindow, url, absoluteLink, null );
	}

	public TOCItem( String text, String name, boolean openInNewWindow, String url, boolean absoluteLink, String target ) {
		super( text, name, url );
		this.openInNewWindow = openInNewWindow;
		this.absoluteLink = absoluteLink;
		this.target = target;
	}

	public boolean isOpenInNewWindow() {
		return openInNewWindow;
	}

	/** True when the url is not relative to the UI. */
	public boolean isAbsoluteLink() {
		return absoluteLink;
	}

	/** The window the link opens in, e.g. "_top". */
	public String getTarget() {
		return target;
	}

	public boolean isSeparatorAfter() {
		return separatorAfter;
	}

	public void setSeparatorAfter( boolean separatorAfter ) {
		this.separatorAfter = separatorAfter;
	}
}
