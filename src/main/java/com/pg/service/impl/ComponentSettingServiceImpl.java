/*
 * Registers the ComponentSettingService bean under the name ComponentSettingServiceImpl; it
 * declares no members.
 */
package com.pg.service.impl;

import com.pg.service.ComponentSettingService;

import org.springframework.stereotype.Service;

@Service("ComponentSettingServiceImpl")
public class ComponentSettingServiceImpl implements ComponentSettingService {
}
