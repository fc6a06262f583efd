/*
 * Holds one file extension name; nothing here normalises its case or a leading dot.
 */
package com.zallavia.pcbd.domain;

public class InclusionFilter {

	private String extensionName;

	public String getExtensionName() {
		return extensionName;
	}

	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}
}
