package com.zallavia.microsoft.graph.models.extensions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.microsoft.graph.models.DriveItemUploadableProperties;

/**
 * Upload-session item properties with the conflict behaviour that the SDK class does not carry.
 */
public class PBDriveItemUploadableProperties extends DriveItemUploadableProperties {

	/**
	 * Gson writes this field under the Graph OData annotation name, not the Java field name. Only
	 * fields marked with Expose are serialised.
	 */
	@SerializedName("@microsoft.graph.conflictBehavior")
	@Expose
	public String conflictBehavior;
}
