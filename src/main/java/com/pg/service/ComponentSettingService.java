/*
 * Declares no methods, so implementing it requires no members.
 */
package com.pg.service;

public interface ComponentSettingService {
}
