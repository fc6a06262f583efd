/*
 * Unit tests of BaseController's header handling with no Spring context: parsing a part header
 * block, and filling a BluKryptElement from a servlet request or a header map, including the
 * load-balancer override.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.pg.element.BluKryptElement;

class BaseControllerTest {

	/**
	 * An empty anonymous subclass is enough to get an instance whose methods the tests call
	 * directly.
	 */
	private final BaseController controller = new BaseController() {
	};

	@AfterEach
	void clearOverride() {
		// The third test sets this JVM-wide property; clearing it after each test keeps the
		// gateway override from leaking into the others.
		System.clearProperty("PropertyFileValueLoadBalancerIp");
	}

	@Test
	void partHeaderBlockIsParsedIntoTrimmedPairs() {
		Map<String, String> headers = BaseController
				.parseHeader("file-name: a.txt\r\nfile-path: C:\\data\\a.txt\r\nmodified: 12:30:01\r\nno pair here\r\n");
		assertEquals("a.txt", headers.get("file-name"));
		assertEquals("C:\\data\\a.txt", headers.get("file-path"));
		assertEquals("12:30:01", headers.get("modified"));
		// Each line splits at its first colon only, so C:\data\a.txt and 12:30:01 stay whole, and
		// the line with no colon is dropped, leaving 3 pairs.
		assertEquals(3, headers.size());
	}

	@Test
	void requestParameterWinsOverHeaderAndPreviousGatewayIsKept() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("userName", "alice");
		request.addHeader("userName", "bob");
		request.addHeader("deviceUUID", "dev-1");
		request.addHeader("file-size", "42");
		request.addHeader("gatewayName", "pg2");
		request.addHeader("prevGatewayName", "pg1");
		BluKryptElement element = controller.getBluKryptElementValues(request);
		assertEquals("alice", element.getUserName());
		assertEquals("dev-1", element.getDeviceUUID());
		assertEquals(42L, element.getFileSize());
		// prevGatewayName wins over gatewayName when both headers are present.
		assertEquals("pg1", element.getGatewayName());
	}

	@Test
	void loadBalancerSettingOverridesGatewayAndMissingSizeIsZero() {
		System.setProperty("PropertyFileValueLoadBalancerIp", " lb.local ");
		Map<String, Object> headerMap = new HashMap<>();
		headerMap.put("gatewayName", "pg2");
		headerMap.put("containerName", "box");
		BluKryptElement element = controller.getBluKryptElementValues(headerMap);
		assertEquals("lb.local", element.getGatewayName());
		assertEquals(0L, element.getFileSize());
		assertEquals("box", element.getContainerName());
	}
}
