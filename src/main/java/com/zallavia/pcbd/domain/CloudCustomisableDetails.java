/*
 * Bean holding a single name string, with no check on null or empty values.
 */
package com.zallavia.pcbd.domain;

public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
