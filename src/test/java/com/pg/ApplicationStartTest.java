/*
 * Boots the full application via ApplicationTestBase and expects HTTP 200 from both GET /ping/ and
 * GET /healthcheck/, the liveness checks.
 */
package com.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ApplicationStartTest extends ApplicationTestBase {

	@Test
	void startsWithEveryBeanAndAnswersLivenessAndHealth() {
		assertEquals(200, rest.getForEntity("/ping/", String.class).getStatusCodeValue());
		assertEquals(200, rest.getForEntity("/healthcheck/", String.class).getStatusCodeValue());
	}
}
