/*
 * Spring service bean for JobConfigService, registered by the explicit bean name
 * JobConfigServiceImpl.
 */
package com.pg.service.impl;

import com.pg.service.JobConfigService;

import org.springframework.stereotype.Service;

@Service("JobConfigServiceImpl")
public class JobConfigServiceImpl implements JobConfigService {
}
