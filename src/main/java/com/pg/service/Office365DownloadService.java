/*
 * Declares a single OneDrive download that returns its content as a BufferedInputStream.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.User;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;

/**
 * With this annotation the compiler rejects a second abstract method, which keeps implementations
 * usable as lambdas.
 */
@FunctionalInterface
public interface Office365DownloadService {

	public BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement pciAuthorizationTokenElement,
			String fileId, ChunkFile chunkFile, String path, User user, long blockSize, boolean downloadLatest);

}
