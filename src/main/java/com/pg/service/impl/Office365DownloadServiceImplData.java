/*
 * Locates, searches and downloads files in a Microsoft Graph drive, keeping the state of each step
 * in fields. getPBFolderItemId finds the user's drive whose web URL ends in "PB".
 * searchFileItemInOneDrive finds a file in a drive by name, and getFileItem records the first
 * folder under the drive root that holds it. The download methods fetch downloadUrl through an
 * OkHttp client that carries a Graph token, or through a Graph custom request. Callers set
 * accountId and downloadUrl first, then read driveId, fileItemId, oneDriveUniqueFolderName, result
 * or fileDownloadElement afterwards. The lookup methods turn Graph failures into strings such as
 * "401", "404" or "" rather than throwing.
 */
package com.pg.service.impl;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveSearchParameterSet;
import com.microsoft.graph.requests.DriveCollectionPage;
import com.microsoft.graph.requests.DriveCollectionRequest;
import com.microsoft.graph.requests.DriveCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveSearchCollectionPage;
import com.microsoft.graph.requests.DriveSearchCollectionRequest;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.pg.element.FileDownloadElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Office365DownloadServiceImplData {
	
	private static final String BEARER ="Bearer ";
	
	private PciAuthorizationTokenElement authorizationTokenElement;
	/**
	 * Response from the latest executeDownload or executeDownloadUsingGraph call; getResult hands
	 * back this same object.
	 */
	private Response result;
	private String deviceUUID;
	private String downloadUrl;
	private int downloadStatusCode;
	/**
	 * These four proxy fields are only checked by the download methods to choose a branch; the
	 * proxy actually used comes from PCHelperConstant inside getOkHttpClient.
	 */
	private String proxyUserName;	
	private String  password;
	private String host;
	private int port;
	/**
	 * Set by getPBFolderItemId and by the two-argument search, and read by the one-argument
	 * search, so one of those or setDriveId must run before that search.
	 */
	private String driveId;
	private String accountId;
	private String userName;
	private GraphServiceClient<okhttp3.Request> graphClient;
	private String fileItemId;
	/**
	 * Top-level folder under the drive root that contains the last item resolved by getFileItem;
	 * it keeps its old value when an item has no such folder.
	 */
	private String oneDriveUniqueFolderName;
	private FileDownloadElement fileDownloadElement;
	/**
	 * Guard that limits the retry after a ClientException to one nested attempt; getPBFolderItemId
	 * and getFileItem share it, and each resets it in a finally block.
	 */
	private boolean clientErrorRetried;
	
	/**
	 * The proxy branch in the download methods needs all three strings non-empty and port above
	 * zero, so port 0 always leads to the other branch.
	 */
	public Office365DownloadServiceImplData(String proxyUserName, String password, String host, int port) {
		super();
		this.proxyUserName = proxyUserName;
		this.password = password;
		this.host = host;
		this.port = port;		
	}
	
	public Office365DownloadServiceImplData() {
		
	}
	
	private static Logger logger = LogManager.getLogger(Office365DownloadServiceImplData.class);
	
	/**
	 * Sends a synchronous GET for downloadUrl through getOkHttpClient, whose interceptors add a
	 * Graph bearer token, and stores the response in result before returning it.
	 */
	protected Response executeDownload() throws ClientProtocolException, IOException{

		logger.debug(" ............new path................." + downloadUrl);
		HttpGet httpGet = new HttpGet(downloadUrl);
		httpGet.addHeader("Accept","application/json;odata=verbose");
		httpGet.addHeader("Content-Type","*/*");
		
		
		if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
			httpGet.addHeader("User-Agent",PCHelperConstant.getODBDecorationValue());
			logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());	
		}
			
		// Example: a user name, password and host with port 8080 take this branch, while the same
		// values with port 0 go to the else branch.
		if(!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host) && port > 0) {
			
			logger.debug(" using proxy ....");
			
			OkHttpClient okHttpClient = getOkHttpClient();
			okhttp3.Request request = new okhttp3.Request.Builder()
				      .url(downloadUrl)
				      .addHeader("Accept","application/json;odata=verbose")
				      .addHeader("Content-Type","*/*")
				      .build();
			// execute() blocks until the response headers arrive and throws IOException on network
			// failure, which leaves result holding its previous value.
			result = okHttpClient.newCall(request).execute();
			
		} else { 
			
			logger.debug(" without proxy ....");
			OkHttpClient okHttpClient = getOkHttpClient();
			okhttp3.Request request = new okhttp3.Request.Builder()
				      .url(downloadUrl)
				      .addHeader("Accept","application/json;odata=verbose")
				      .addHeader("Content-Type","*/*")
				      .build();
			result = okHttpClient.newCall(request).execute();
			
		} 

		// Only the status code is read here; the response body is still unread when result is
		// returned.
		logger.debug("...Inside execute..." + result.code());
	
		return result;
	}
	
	/**
	 * Issues the same request as executeDownload, but catches GraphServiceException and still
	 * returns result, which then holds whatever an earlier call stored, possibly null.
	 */
	protected Response executeDownloadUsingGraph() throws IOException, ClientProtocolException{
		
		
		try {
			
			HttpGet httpGet = new HttpGet(downloadUrl);
			httpGet.addHeader("Accept","application/json;odata=verbose");
			httpGet.addHeader("Content-Type","*/*");
			
			
			if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
				httpGet.addHeader("User-Agent",PCHelperConstant.getODBDecorationValue());
				logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());	
			}
				
			if(!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host) && port > 0) {
				
				logger.debug(" using proxy ....");
				
				OkHttpClient okHttpClient = getOkHttpClient();
				okhttp3.Request request = new okhttp3.Request.Builder()
					      .url(downloadUrl)
					      .addHeader("Accept","application/json;odata=verbose")
					      .addHeader("Content-Type","*/*")
					      .build();
				result = okHttpClient.newCall(request).execute();
				
			} else { 
				
				logger.debug(" without proxy ....");
				OkHttpClient okHttpClient = getOkHttpClient();
				okhttp3.Request request = new okhttp3.Request.Builder()
					      .url(downloadUrl)
					      .addHeader("Accept","application/json;odata=verbose")
					      .addHeader("Content-Type","*/*")
					      .build();
				result = okHttpClient.newCall(request).execute();
				
			} 
			
			logger.debug(downloadUrl + "...Inside execute..." + result.code());
			
		} catch(GraphServiceException e) {
				
			// GraphServiceException carries the HTTP status the Graph service sent back, which is
			// logged here.
			logger.error("... failed graph exception ... " + e.getResponseCode());
			new DefaultHttpResponseFactory();
					
			
		}	
		
		return result;
		
	}
	
	/**
	 * Replaces fileDownloadElement on each call and maps the outcome onto it: 200 and "OK" with
	 * the stream on success, the server's code and message on GraphServiceException, and 400 with
	 * the exception message on IllegalStateException or ClientException.
	 */
	protected FileDownloadElement executeDownloadUsingGraphClient() throws IOException, ClientProtocolException{
		
		fileDownloadElement = new FileDownloadElement();
		
		try {
			
			graphClient =  getGraphClient(1);	
			logger.debug("before execute request in graph client..." + downloadUrl);
			// downloadUrl is used as the custom request URL; the stream is not read here, so the
			// caller consumes it from the element.
			java.io.InputStream inputStream = graphClient.customRequest(downloadUrl, java.io.InputStream.class).buildRequest().get();

			fileDownloadElement.setDownloadStatuscode(200);
			fileDownloadElement.setInputStream(inputStream);
			fileDownloadElement.setReasonPhrase("OK");
				
		} catch(IllegalStateException ee) {
			
			logger.error(" illegal state in graph client...");
			fileDownloadElement.setDownloadStatuscode(400);
			fileDownloadElement.setReasonPhrase(ee.getMessage());
			
			
		} catch(GraphServiceException e) {
			
			// Keeps the service's own status, for example 404 for a missing item, so callers can
			// tell it apart from the locally assigned 400.
			fileDownloadElement.setDownloadStatuscode(e.getResponseCode());
			fileDownloadElement.setReasonPhrase(e.getResponseMessage());
			logger.debug("GraphService exception:" + e.getResponseCode());
			
		} catch(ClientException ee) {
			
			fileDownloadElement.setDownloadStatuscode(400);
			fileDownloadElement.setReasonPhrase(ee.getMessage());
			
		} 
		
		return fileDownloadElement;
		
	}
	
	
	
	/**
	 * Returns the id of the PB drive of user accountId and also stores it in driveId. It returns
	 * "" when no drive matches, "401" when the Graph call is unauthorized, and "" for other
	 * failures.
	 */
	public  String getPBFolderItemId() {
		
		String pbFolderItemId = "";
		
		try {
			
			graphClient = getGraphClient(1);
			
			logger.debug(".....get user account id...." + accountId);			
			
			UserRequestBuilder users = graphClient.users(accountId);
			DriveCollectionRequestBuilder drives = users.drives();				
			DriveCollectionRequest buildRequests = drives.buildRequest();
			// Only the first page of drives is examined; further pages are not requested.
			DriveCollectionPage DriveCollectionPages = buildRequests.get();
				
			
			// Every drive is checked, so when several match, the last one wins.
			for (Drive drive : DriveCollectionPages.getCurrentPage()) {
				
				// Example: a webUrl ending in "/PB" or "/pb" matches, while one ending in
				// "/Documents" does not.
				if(isPBDrive(drive.webUrl)) {
					pbFolderItemId = drive.id;
					driveId =pbFolderItemId;
				}
				
			}
			
				
		} catch(com.microsoft.graph.http.GraphServiceException e) {
			
			
			logger.error("GraphServiceException", e);
			if(e.getResponseCode() == 401 ) {
				// "401" is returned as an ordinary string, so callers must compare against it
				// before treating the value as a drive id.
				pbFolderItemId = "401";
			}
			
			
		} catch(ClientException ee) {
			
			
			try{  
				// Waits 20000 ms before the retry; an interruption is swallowed and the retry
				// still happens.
				Thread.sleep(20000);
				logger.debug("....wait for 2 sec and retry...");
			}catch(InterruptedException e){	}
			
			// Inside the nested attempt the flag is already set, so a second ClientException ends
			// the recursion and returns "".
			if(clientErrorRetried) {
				logger.error("graph client error to get id:", ee);
				return pbFolderItemId;
			}
			graphClient = getGraphClient(1);
			// The flag is raised just for the recursive call and cleared in finally, so the next
			// top-level call can again retry once.
			clientErrorRetried = true;
			try {
				return getPBFolderItemId();
			} finally {
				clientErrorRetried = false;
			}
					
		} catch(Exception e) {
			
			logger.error("graph exception to get id:", e);
		}

		logger.debug("driveId:" + driveId);
		return pbFolderItemId;
		
	} // end of get item id


	

	
	/**
	 * Searches the given drive for fileName and keeps the first hit. Both the hit and the drive go
	 * into fields, and getFileItem is called to record its folder name. Returns the item id, ""
	 * when nothing is found or on most errors, "404" when no page comes back, and "401" when
	 * unauthorized.
	 */
	protected  String searchFileItemInOneDrive(String fileName, String driveId) {
		
		// This local shadows the fileItemId field, which is why both are assigned inside the loop.
		String fileItemId = "";

		try {
			
			graphClient = getGraphClient(1);
			DriveSearchParameterSet searchset = new DriveSearchParameterSet();
			searchset.q = fileName;
			logger.debug("...filesearch......" + fileName + "....driveid..." + driveId);
	
			// The search runs against only the first page of results through getCurrentPage below.
			DriveSearchCollectionRequest drivesearch = graphClient.drives(driveId).search(searchset).buildRequest();
			DriveSearchCollectionPage search = drivesearch.get();
			
			// A null page is reported as "404", which differs from an empty page, where the method
			// returns "".
			if (search == null) {
				logger.debug("search not found.....");
				return "404";
			}
			
			for (DriveItem driveItem : search.getCurrentPage()) {
					
				logger.debug(driveItem.id + "..itemid and name....." + driveItem.name + "...accountid...." + accountId);
				this.fileItemId = driveItem.id;
				fileItemId = driveItem.id;
				this.driveId = driveId;
				// getFileItem uses the accountId field, so it must already be set; a
				// GraphServiceException it rethrows reaches the catch below and yields "401" or
				// "".
				getFileItem(accountId, driveId, fileItemId );
				
				// Stops after the first result that has a non-empty id.
				if(StringUtils.isNotEmpty(fileItemId)) {
					break;
				}
				
			}
			
		} catch(com.microsoft.graph.http.GraphServiceException e) {
				
			logger.error("GraphServiceException", e);
			if(e.getResponseCode() == 401 ) {
				fileItemId = "401";
			}
			

		} catch(Exception e) {
			logger.error("graph exception to searchFileItemInOneDrive :" + e.getMessage());
		}

		logger.debug("search result exis:" + fileItemId);
		return fileItemId;

	} // end of search
	
	
	

	/**
	 * Same search as the two-argument form, but against the driveId field, which this method does
	 * not change. ClientException and any other failure reset the result to "", and a 401 gives
	 * "401".
	 */
	protected  String searchFileItemInOneDrive(String fileName) {
		
		String fileItemId = "";

		try {
			
			graphClient = getGraphClient(1);
			DriveSearchParameterSet searchset = new DriveSearchParameterSet();
			searchset.q = fileName;
			logger.debug(searchset + "...filesearch......" + fileName + "....driveid..." + driveId);
			DriveSearchCollectionRequest drivesearch = graphClient.drives(driveId).search(searchset).buildRequest();
			DriveSearchCollectionPage search = drivesearch.get();
			
			if (search == null) {
				logger.debug("search not found.....");
				return "404";
			}
			
			for (DriveItem driveItem : search.getCurrentPage()) {
				
				logger.debug(driveItem.id + "..itemid and name....." + driveItem.name + "...accountid...." + accountId);
				this.fileItemId = driveItem.id;
				fileItemId = driveItem.id;
				getFileItem(accountId, driveId, fileItemId);
				
				if(StringUtils.isNotEmpty(fileItemId)) {
					break;
				}
				
			}
	
		}catch(com.microsoft.graph.http.GraphServiceException e) {
			
		
			logger.error("GraphServiceException", e);
			// Clears any id set in the loop before the failure, so a partial result is never
			// returned.
			fileItemId = "";
			if(e.getResponseCode() == 401 ) {
				fileItemId = "401";
			}

		} catch(ClientException ee) {

			fileItemId = "";
			logger.error("GraphServiceException", ee);
		
		} catch(Exception e) {
			
			fileItemId = "";
			logger.error("graph exception to get id:" + e);
		}
		
		logger.debug("search result exis:" + fileItemId);
		return fileItemId;

	} // end of search
	
	
	/**
	 * Fetches the metadata of one item and, from its parent path, stores the first folder below
	 * the drive root in oneDriveUniqueFolderName. GraphServiceException is rethrown after logging,
	 * while a ClientException gets one delayed retry.
	 */
	protected  void getFileItem(String accId, String driveId, String fileId ) throws IOException {

		try {
			
			graphClient = getGraphClient(1);
			DriveItem graphClient_DriveItem  = graphClient.users(accId).drives().byId(driveId).items().byId(fileId).buildRequest().get();
			
			// A missing item or id leaves oneDriveUniqueFolderName unchanged and returns quietly.
			if(graphClient_DriveItem  == null || graphClient_DriveItem.id == null) {
				logger.debug("driveItem object is null...");
				return;
			}
			
			logger.debug("get file item result:" + graphClient_DriveItem.parentReference );
				
			if(graphClient_DriveItem.parentReference != null) {
				
				String folderPath = graphClient_DriveItem.parentReference.path;
				logger.debug("folderPath..." + folderPath); 
				
				// Items directly in the root have a path ending in "root:" without a trailing
				// slash, so they fail this check and leave the field unchanged.
				if(!StringUtils.isEmpty(folderPath) && folderPath.contains("/root:/")) {
				
					// Example: "/drives/abc/root:/Reports/Q1" is cut to "/root:/Reports/Q1", then
					// the 7 characters of "/root:/" are dropped, giving "Reports/Q1". Splitting on
					// "/" keeps only "Reports".
					int firstIndex = folderPath.indexOf("/root:/");
					folderPath = folderPath.substring(firstIndex);			
					folderPath = folderPath.substring(7);				
				
					List<String> folders = Arrays.asList(folderPath.split("/"));
					folderPath = folders.get(0);
					oneDriveUniqueFolderName = folderPath;
					logger.debug("unique folder path..." + oneDriveUniqueFolderName); 
				
				}
			}
			
		} catch(com.microsoft.graph.http.GraphServiceException e) {	
			
			logger.debug("exception...." + e.getMessage());
			
			if(e.getResponseCode() == 401 ) {
				logger.error("un authorized........" + e.getResponseMessage() );
			} 
			
			// Rethrown so that the search methods can turn a 401 into their "401" result.
			throw e;
			
		} catch(ClientException ee) {
			
			try{  
				// Same 20000 ms pause and single-retry scheme as getPBFolderItemId, using the
				// shared clientErrorRetried flag.
				Thread.sleep(20000);
				logger.debug("....wait for 2 sec and retry...");
			}catch(InterruptedException e){	}
			
			if(clientErrorRetried) {
				logger.error("graph client error to get file item:", ee);
				return;
			}
			graphClient = getGraphClient(1);
			clientErrorRetried = true;
			try {
				// The nested call sees the flag set, so a second ClientException there only logs
				// and returns.
				getFileItem( accId,  driveId ,  fileId );
			} finally {
				clientErrorRetried = false;
			}
					
		}

	}
	

	/**
	 * Takes the text after the last "/" of the web URL and compares it with "PB", ignoring case. A
	 * URL ending in "/" gives an empty name and false, and a null URL throws inside the try, is
	 * logged and gives false.
	 */
	private static boolean isPBDrive(String webUrl) {
		
		boolean pbDrive = false;
		
		try {
			
			String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/") + 1);
			
			if(!StringUtils.isEmpty(docLibraryName) && docLibraryName.equalsIgnoreCase("PB")) {
				pbDrive = true;
			}
		
		
		} catch(Exception e) {
			
			logger.error(webUrl + "...unable to get drive .... " +  e.getMessage()); 
			pbDrive = false;
		}
		
		return pbDrive;
		
	}



	public Response getResult() {
		return result;
	}



	public void setResult(Response result) {
		this.result = result;
	}





	public PciAuthorizationTokenElement getToken() {
		return authorizationTokenElement;
	}





	public void setToken(PciAuthorizationTokenElement authorizationTokenElement) {
		this.authorizationTokenElement = authorizationTokenElement;
	}





	public String getDeviceUUID() {
		return deviceUUID;
	}





	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}





	public String getDownloadUrl() {
		return downloadUrl;
	}





	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}


	public String getDriveId() {
		return driveId;
	}


	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}

// graph client
	
	private  GraphServiceClient<okhttp3.Request> getGraphClient(int cloudId) {
		
		 // Builds a new Graph client on every call, using the client-credential flow with the app
		 // id, secret and tenant from PCHelperConstant and the Graph ".default" scope, so every
		 // call picks up the current settings.
		 String authorityHost = "https://login.microsoftonline.com";
   
		logger.debug("...helper constant ...." + PCHelperConstant.getMSClientId());
    
		GraphServiceClient<okhttp3.Request> graphClient = null;

    	// The proxy is used when a host is set and the port is non-zero; this path passes no proxy
    	// credentials.
    	if(!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {
    		
    		logger.debug("....using proxy latest......");
    		InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(),
    				PCHelperConstant.getProxyPort());
    		logger.debug("....using proxy latest before createDefault 1bb......" 
    				+ PCHelperConstant.getProxyHost() + ".." + "pwd..."
    				+ PCHelperConstant.getProxyPort());
    		
    		// Token requests to the authority host go through proxyOptions, while Graph calls go
    		// through the OkHttp proxy set below, so both legs use the same proxy.
    		ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP, new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));
    		HttpClientOptions clientOptions = new HttpClientOptions();
    		clientOptions.setProxyOptions(proxyOptions);
    		
    		logger.debug("....using proxy latest before createDefault 2a with host latest");
    	
    		final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
    				.clientId(PCHelperConstant.getMSClientId())
    				.clientSecret(PCHelperConstant.getMSClientSecret())
    				.tenantId(PCHelperConstant.getMSTenantId())
    				.proxyOptions(proxyOptions)
					.authorityHost(authorityHost)
    				.build();
    		
    			
    		List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");
    		
			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes, clientSecretCredential);
	            
	        OkHttpClient httpClient = null;

    		Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress); 		
    		logger.debug("....using proxy latest before createDefault 3a");
    		// createDefault returns an OkHttp client already wired to add the token, and
    		// newBuilder keeps that setup while adding the proxy.
    		httpClient = HttpClients.createDefault(tokenCredAuthProvider)
    				.newBuilder()
    				.proxy(proxy)
    				.build();

    	
    		logger.debug("....using proxy latest before createDefault 4");
    		
			 graphClient = GraphServiceClient
					.builder()
	                .authenticationProvider(tokenCredAuthProvider)
	                .httpClient(httpClient)
    				.buildClient();
			 
			 logger.debug("....using proxy latest before createDefault 5");
			 
			 
    	} else {
    		
    		 final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
    	                .clientId(PCHelperConstant.getMSClientId())
    	                .clientSecret(PCHelperConstant.getMSClientSecret())
    	                .tenantId(PCHelperConstant.getMSTenantId())
						.authorityHost(authorityHost)
    	                .build();
    		 
    		 List<String> scopes = new ArrayList<>();
 			scopes.add("https://graph.microsoft.com/.default");
     		
 			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes, clientSecretCredential);
 	            
 	        // Without a proxy, the builder supplies its default HTTP client around the same token
 	        // provider.
 	        graphClient = GraphServiceClient
 					.builder()
 	                .authenticationProvider(tokenCredAuthProvider)
     				.buildClient();
    		
    	}
    	
    	
    	return graphClient;

    }


	/**
	 * Returns the client built by the most recent Graph call on this object, or the one given to
	 * setGraphClient.
	 */
	public GraphServiceClient<okhttp3.Request> getGraphClient() {
		return graphClient;
	}


	public void setGraphClient(GraphServiceClient<okhttp3.Request> graphClient) {
		this.graphClient = graphClient;
	}

// graph client ends		

	public String getFileItemId() {
		return fileItemId;
	}



	public void setFileItemId(String fileItemId) {
		this.fileItemId = fileItemId;
	}

	
	public String getOneDriveUniqueFolderName() {
		return oneDriveUniqueFolderName;
	}

	public void setOneDriveUniqueFolderName(String oneDriveUniqueFolderName) {
		this.oneDriveUniqueFolderName = oneDriveUniqueFolderName;
	}	
	
	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public FileDownloadElement getFileDownloadElement() {
		return fileDownloadElement;
	}

	public void setFileDownloadElement(FileDownloadElement fileDownloadElement) {
		this.fileDownloadElement = fileDownloadElement;
	}

	public int getDownloadStatusCode() {
		return downloadStatusCode;
	}


	public void setDownloadStatusCode(int downloadStatusCode) {
		this.downloadStatusCode = downloadStatusCode;
	}
	
	/**
	 * Builds a new OkHttp client per call that authenticates to Graph through the same client
	 * credentials and scope as getGraphClient. When a proxy host and a non-zero port are
	 * configured, it routes through that proxy and answers proxy challenges with basic
	 * credentials.
	 */
	public static OkHttpClient getOkHttpClient() {
		
		String authorityHost = "https://login.microsoftonline.com";   
		final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                .clientId(PCHelperConstant.getMSClientId())
                .clientSecret(PCHelperConstant.getMSClientSecret())
                .tenantId(PCHelperConstant.getMSTenantId())
				.authorityHost(authorityHost)
                .build();
    		 
		List<String> scopes = new ArrayList<>();
		scopes.add("https://graph.microsoft.com/.default");
     		
		final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes, clientSecretCredential);
 	            
        OkHttpClient httpClient = null;
        if(!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {
        	
        		// OkHttp calls this authenticator when the proxy asks for credentials, and sends
        		// the returned request again with a Proxy-Authorization header.
        		Authenticator proxyAuthenticator = new Authenticator() {
        	        @Override
        	        public okhttp3.Request authenticate(Route route, Response response) throws IOException {
        	            // The proxy user and password are read from PCHelperConstant when a
        	            // challenge arrives, not when the client is built.
        	            String credential = Credentials.basic(PCHelperConstant.getProxyUserName(), PCHelperConstant.getProxyPassword());
        	            return response.request().newBuilder()
        	                .header("Proxy-Authorization", credential)
        	                .build();
        	        }
        	    };
			 	
				httpClient = HttpClients.createDefault(tokenCredAuthProvider)
		    				.newBuilder()
		    				.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort())))
		    				.proxyAuthenticator(proxyAuthenticator)
		    				.build();
    	
			
        } else {
        	
        		// Without a proxy, the client keeps only the token setup from createDefault.
        		httpClient = HttpClients.createDefault(tokenCredAuthProvider)
	    				.newBuilder()
	    				.build();
			 
        }
        
        return httpClient;
		
	}
	

}
