/*
 * Builds and caches Microsoft Graph access for two configurations: the gateway's own application
 * and the SIEM upload, which falls back to the gateway's when its own client id is empty. Each
 * configuration yields a pair of clients from Clients.build that share one client-secret
 * credential and the proxy from the settings. Both lazy getters synchronize on the single
 * instance, so each pair is built only once. A failed build leaves the field null and is tried
 * again on the next call, while a built pair is kept even if the settings change later.
 */
package com.pg.controller;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.azure.core.http.ProxyOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.helper.constant.PCHelperConstant;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Microsoft Graph clients of the gateway's application (MSClientId/MSTenantId/MSClientSecret) and of the SIEM
 * upload (SIEMMS* settings, the gateway's application when SIEMMSClientId is empty). Clients are built on first
 * use, so the gateway starts without Microsoft credentials; while credentials are missing the getters return null.
 */
public class Graph {

	private static final Logger logger = LogManager.getLogger(Graph.class);

	/**
	 * The sign-in host of Azure's public cloud, where the credential requests its tokens.
	 */
	private static final String AUTHORITY_HOST = "https://login.microsoftonline.com";
	/**
	 * The .default scope asks for the permissions granted to the application itself, which
	 * client-credential tokens need.
	 */
	private static final String GRAPH_SCOPE = "https://graph.microsoft.com/.default";

	private static final Graph instance = new Graph();

	private Clients clients;
	private Clients siemClients;

	private Graph() {
	}

	public static Graph getInstance() {
		return instance;
	}

	public GraphServiceClient<Request> getGraphClient() {
		Clients built = getClients();
		return built == null ? null : built.graphClient;
	}

	public OkHttpClient getOkHttpClient() {
		Clients built = getClients();
		return built == null ? null : built.okHttpClient;
	}

	public GraphServiceClient<Request> getSIEMGraphClient() {
		Clients built = getSIEMClients();
		return built == null ? null : built.graphClient;
	}

	public OkHttpClient getSIEMOkHttpClient() {
		Clients built = getSIEMClients();
		return built == null ? null : built.okHttpClient;
	}

	private synchronized Clients getClients() {
		if (clients == null) {
			clients = Clients.build("Graph", PCHelperConstant.getMSClientId(), PCHelperConstant.getMSClientSecret(),
					PCHelperConstant.getMSTenantId());
		}
		return clients;
	}

	private synchronized Clients getSIEMClients() {
		if (siemClients == null) {
			if (StringUtils.isEmpty(PCHelperConstant.getSIEMMSClientId())) {
				// Shares the very same pair as the gateway client. Both methods lock this
				// instance, so the nested synchronized call re-enters without deadlock. If the
				// gateway pair cannot be built, siemClients stays null and both are retried on the
				// next call.
				siemClients = getClients();
			} else {
				siemClients = Clients.build("SIEM Graph", PCHelperConstant.getSIEMMSClientId(),
						PCHelperConstant.getSIEMMSClientSecret(), PCHelperConstant.getSIEMMSTenantId());
			}
		}
		return siemClients;
	}

	/**
	 * A Graph SDK client and an OkHttp client (which adds the bearer token for Graph hosts) sharing one
	 * client-secret credential, through the proxy in the settings when one is set.
	 */
	static final class Clients {

		final GraphServiceClient<Request> graphClient;
		final OkHttpClient okHttpClient;

		private Clients(GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient) {
			this.graphClient = graphClient;
			this.okHttpClient = okHttpClient;
		}

		static Clients build(String name, String clientId, String clientSecret, String tenantId) {
			// All three values are required. For example, an empty secret returns null here, and
			// every public getter then passes that null on.
			if (StringUtils.isAnyEmpty(clientId, clientSecret, tenantId)) {
				logger.error(name + " client not available: Microsoft client id, secret or tenant id is not set");
				return null;
			}
			ClientSecretCredentialBuilder credentialBuilder = new ClientSecretCredentialBuilder().clientId(clientId)
					.clientSecret(clientSecret).tenantId(tenantId).authorityHost(AUTHORITY_HOST);
			String proxyHost = PCHelperConstant.getProxyHost();
			int proxyPort = PCHelperConstant.getProxyPort();
			// A proxy is used only with both a host and a non-zero port; a host alone means direct
			// connections.
			boolean useProxy = StringUtils.isNotEmpty(proxyHost) && proxyPort != 0;
			String proxyUserName = PCHelperConstant.getProxyUserName();
			String proxyPassword = PCHelperConstant.getProxyPassword();
			if (useProxy) {
				ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
						new InetSocketAddress(proxyHost, proxyPort));
				if (StringUtils.isNotEmpty(proxyUserName)) {
					proxyOptions.setCredentials(proxyUserName, proxyPassword);
				}
				// This proxy covers the credential's own token requests to the sign-in host. The
				// OkHttp proxy below covers the Graph calls, so both must be set.
				credentialBuilder.proxyOptions(proxyOptions);
			}
			ClientSecretCredential credential = credentialBuilder.build();
			TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(
					Collections.singletonList(GRAPH_SCOPE), credential);
			// The default client already has the auth provider's interceptor, which adds the
			// bearer token; newBuilder keeps it while the proxy is added.
			OkHttpClient.Builder httpBuilder = HttpClients.createDefault(authProvider).newBuilder();
			if (useProxy) {
				httpBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
				if (StringUtils.isNotEmpty(proxyUserName)) {
					final String proxyCredential = Credentials.basic(proxyUserName, proxyPassword);
					// Answers a proxy's authentication challenge by resending the request with
					// basic credentials.
					httpBuilder.proxyAuthenticator((route, response) -> response.request().newBuilder()
							.header("Proxy-Authorization", proxyCredential).build());
				}
				logger.debug(name + " client uses proxy " + proxyHost + ":" + proxyPort);
			}
			OkHttpClient okHttpClient = httpBuilder.build();
			// The SDK client reuses this OkHttp client, so SDK calls and raw calls share the same
			// token handling and proxy.
			GraphServiceClient<Request> graphClient = GraphServiceClient.builder().authenticationProvider(authProvider)
					.httpClient(okHttpClient).buildClient();
			return new Clients(graphClient, okHttpClient);
		}
	}
}
