package com.pg.httpclient.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Apache HttpClient 4.5 clients for the portal and SharePoint calls. Each call gives a new client, because
 * callers shut down its connection manager (or destroy the factory) when done. TLS trust and proxy follow the
 * JVM's system properties (javax.net.ssl.trustStore, https.proxyHost ...).
 */
public final class HttpClientUtil {

	private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
	private static final int SOCKET_TIMEOUT_MS = 10 * 60 * 1000;

	private HttpClientUtil() {
	}

	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		return new HttpComponentsClientHttpRequestFactory(createClient());
	}

	public static HttpClient getSSlConnection() {
		return createClient();
	}

	private static CloseableHttpClient createClient() {
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MS)
				.setSocketTimeout(SOCKET_TIMEOUT_MS).build();
		return HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(requestConfig).build();
	}
}
