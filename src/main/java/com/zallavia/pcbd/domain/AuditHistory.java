/*
 * Plain data holder for one audit entry. It records who acted, the action and its numeric type,
 * the object acted on and the one used, extra text, a full file path, a timestamp, and whether the
 * action happened in a named mini cloud. It has no logic: values pass through its getters and
 * setters unchanged.
 */
package com.zallavia.pcbd.domain;

public class AuditHistory {

	private String action;
	private String actionByUserName;
	private String actionOnObject;
	/**
	 * A plain int with no range check, starting at 0 on a new object.
	 */
	private int actionType;
	private String actionUsingObject;
	private String additionalInfo;
	private String fileCompletePath;
	/**
	 * A long that reads 0 until it is set; this class attaches no unit to it.
	 */
	private long timestamp;
	/**
	 * The flag and mcName are set separately, and nothing keeps mcName empty when the flag is
	 * false.
	 */
	private boolean miniCloud;
	private String mcName;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionByUserName() {
		return actionByUserName;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public String getActionOnObject() {
		return actionOnObject;
	}

	public void setActionOnObject(String actionOnObject) {
		this.actionOnObject = actionOnObject;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getActionUsingObject() {
		return actionUsingObject;
	}

	public void setActionUsingObject(String actionUsingObject) {
		this.actionUsingObject = actionUsingObject;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public String getMcName() {
		return mcName;
	}

	public void setMcName(String mcName) {
		this.mcName = mcName;
	}
}
