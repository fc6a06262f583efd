/*
 * Mutable event record of six strings describing an action, who performed it, its status, the
 * target user and device, and an odStatus value.
 */
package com.zallavia.pcbd.domain;

public class EventHub {

	/**
	 * Only one constant exists; odStatus is a String, so storing this constant means storing its
	 * name() text "RESTORE_STARTED", and the setter accepts any other text as well.
	 */
	public enum ODSTATUS {
		RESTORE_STARTED
	}

	private String action;
	private String actionBy;
	private String actionStatus;
	private String actionToUserName;
	private String actionToDeviceUUID;
	private String odStatus;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getActionToUserName() {
		return actionToUserName;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public String getOdStatus() {
		return odStatus;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}
}
