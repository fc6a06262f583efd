/*
 * Declares no methods and so adds no obligations to implementers.
 */
package com.pg.service;

public interface LocalFileSystemService {
}
