/*
 * Declares no methods, so an implementing class owes nothing to it.
 */
package com.pg.service;

public interface JobConfigService {
}
