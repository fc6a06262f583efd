/*
 * Holds a single gateway name; the bean does no validation of it.
 */
package com.zallavia.pcbd.domain;

public class PrivacyGateway {

	private String gatewayName;

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

}
