/*
 * A top-bar section with the same live child list as TOCSection, plus info, warning and error
 * counts and a right-align flag, all plain fields kept as given with no range checks.
 */
package com.valbevan.fusionreactor.capi.ux.toc;

/**
 * A top-bar section, with info/warning/error badge counts.
 */
public class TopSection extends TOCSection {
	private int info;
	private int warning;
	private int error;
	private boolean alignRight;

	public TopSection( String text, String name ) {
		super( text, name );
	}

	public TopSection( String text, String name, String url ) {
		super( text, name, url );
	}

	/**
	 * Overrides the TOCElement default of false; this is how top-bar entries are told apart.
	 */
	@Override
	public boolean isTop() {
		return true;
	}

	public int getInfo() {
		return info;
	}

	public void setInfo( int info ) {
		this.info = info;
	}

	public int getWarning() {
		return warning;
	}

	public void setWarning( int warning ) {
		this.warning = warning;
	}

	public int getError() {
		return error;
	}

	public void setError( int error ) {
		this.error = error;
	}

	public boolean isAlignedRight() {
		return alignRight;
	}

	public void setAlignRight( boolean alignRight ) {
		this.alignRight = alignRight;
	}
}
