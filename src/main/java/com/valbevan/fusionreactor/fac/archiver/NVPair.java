package com.valbevan.fusionreactor.fac.archiver;

/**
 * Name/value pair (an archive history entry while it is being rebuilt).
 */
public class NVPair {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
