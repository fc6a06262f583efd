/*
 * Describes one device: a BSON ObjectId, string identity and type fields, a user name, a
 * destination collection and a temp path, and three boolean flags. The nested TYPE enum lists four
 * kinds, but deviceType is stored as a plain String, so the class itself never checks that a value
 * matches an enum constant.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class Device {

	/**
	 * Code comparing deviceType with these constants must convert through name() or valueOf; for
	 * example TYPE.valueOf("onedrive") throws IllegalArgumentException because enum name matching
	 * is case-sensitive.
	 */
	public enum TYPE {
		BACKUP, ONEDRIVE, OUTLOOK, SHAREPOINT
	}

	private ObjectId id;
	private String deviceUUID;
	private String deviceName;
	private String deviceType;
	private String osType;
	private String userName;
	private String destCollection;
	private String deviceTempPath;
	/**
	 * Primitive flags default to false, so a freshly built Device is neither deleted,
	 * lowercase-path-enabled nor quarantined until a setter says otherwise.
	 */
	private boolean deleted;
	private boolean lowercasePathConversionEnabled;
	private boolean quarantineDevice;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public String getDeviceTempPath() {
		return deviceTempPath;
	}

	public void setDeviceTempPath(String deviceTempPath) {
		this.deviceTempPath = deviceTempPath;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isLowercasePathConversionEnabled() {
		return lowercasePathConversionEnabled;
	}

	public void setLowercasePathConversionEnabled(boolean lowercasePathConversionEnabled) {
		this.lowercasePathConversionEnabled = lowercasePathConversionEnabled;
	}

	public boolean isQuarantineDevice() {
		return quarantineDevice;
	}

	public void setQuarantineDevice(boolean quarantineDevice) {
		this.quarantineDevice = quarantineDevice;
	}
}
