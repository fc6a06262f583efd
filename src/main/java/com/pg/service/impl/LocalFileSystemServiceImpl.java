/*
 * Spring service bean for LocalFileSystemService, registered under Spring's default bean name.
 */
package com.pg.service.impl;

import com.pg.service.LocalFileSystemService;

import org.springframework.stereotype.Service;

@Service
public class LocalFileSystemServiceImpl implements LocalFileSystemService {
}
