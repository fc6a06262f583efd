/*
 * Contract for downloading a chunk file through Microsoft Graph into a BufferedInputStream, from
 * OneDrive or SP. Each method uses a token element, a drive id, a User, and a GraphServiceClient
 * and OkHttpClient from the caller. The two WithPriority1 variants also take a FileStatusElement,
 * and the SP variant is the only one without an isSync flag.
 */
package com.pg.service;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface GraphDownloadService {

	BufferedInputStream downloadFileFromOneDriveWithPriority1(PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID, String userName, String driveId, User user,
			FileStatusElement fileStatusElement, GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient,
			boolean isSync);

	BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID, String userName, String driveId, User user,
			GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient, boolean isSync);

	BufferedInputStream downloadFileFromSPWithPriority1(PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID, String userName, String driveId, User user,
			FileStatusElement fileStatusElement, GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient);
}
