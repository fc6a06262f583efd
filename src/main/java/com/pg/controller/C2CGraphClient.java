package com.pg.controller;

import org.apache.commons.lang3.StringUtils;

import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.helper.constant.PCHelperConstant;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Microsoft Graph clients for cloud-to-cloud restores into the destination tenant's application (C2CMS*
 * settings, the gateway's application when C2CMSClientId is empty). Built on first use; null while credentials
 * are missing.
 */
public class C2CGraphClient {

	private static final C2CGraphClient instance = new C2CGraphClient();

	private Graph.Clients clients;

	private C2CGraphClient() {
	}

	public static C2CGraphClient getInstance() {
		return instance;
	}

	public GraphServiceClient<Request> getGraphClient() {
		Graph.Clients built = getClients();
		return built == null ? null : built.graphClient;
	}

	public OkHttpClient getOkHttpClient() {
		Graph.Clients built = getClients();
		return built == null ? null : built.okHttpClient;
	}

	private synchronized Graph.Clients getClients() {
		if (clients == null) {
			if (StringUtils.isEmpty(PCHelperConstant.getC2CMSClientId())) {
				clients = Graph.Clients.build("C2C Graph", PCHelperConstant.getMSClientId(),
						PCHelperConstant.getMSClientSecret(), PCHelperConstant.getMSTenantId());
			} else {
				clients = Graph.Clients.build("C2C Graph", PCHelperConstant.getC2CMSClientId(),
						PCHelperConstant.getC2CMSClientSecret(), PCHelperConstant.getC2CMSTenantId());
			}
		}
		return clients;
	}
}
