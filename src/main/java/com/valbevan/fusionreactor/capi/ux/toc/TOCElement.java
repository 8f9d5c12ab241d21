package com.valbevan.fusionreactor.capi.ux.toc;

/**
 * An entry of the TOC sidebar or top bar. A plugin entry is placed next to the entry named by its
 * position name: ordinal 0 before it, 1 after it, 2 as its first child, otherwise as its last.
 */
public abstract class TOCElement {
	private final String text;
	private final String name;
	private final String url;
	private TOCSection parent;
	private IVisibilityAuthority visibilityAuthority;
	protected String positionName;
	protected int positionOrdinal;

	protected TOCElement( String text, String name, String url ) {
		this.text = text;
		this.name = name == null ? text : name;
		this.url = url;
	}

	/** The text shown. */
	public String getText() {
		return text;
	}

	/** The key other entries are placed by; the text unless given. */
	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public TOCSection getParent() {
		return parent;
	}

	void setParent( TOCSection parent ) {
		this.parent = parent;
	}

	public String getPositionName() {
		return positionName;
	}

	public int getPositionOrdinal() {
		return positionOrdinal;
	}

	/** True for top-bar entries. */
	public boolean isTop() {
		return false;
	}

	/** Decides whether the entry shows; null shows it always. */
	public IVisibilityAuthority getVisibilityAuthority() {
		return visibilityAuthority;
	}

	public void setVisibilityAuthority( IVisibilityAuthority visibilityAuthority ) {
		this.visibilityAuthority = visibilityAuthority;
	}
}
