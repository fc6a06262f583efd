/*
 * Stores retry settings for one device id: a BSON ObjectId, a maximum retry count, a delay and a
 * maximum delay in milliseconds, and a double delay factor. The class only holds these numbers; it
 * computes no delays and does not check that delayMillis stays at or below maxDelayMillis.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class RetryPolicyTable {

	private ObjectId id;
	private String uniqueDeviceId;
	private int maxRetries;
	private long delayMillis;
	private long maxDelayMillis;
	private double delayFactor;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUniqueDeviceId() {
		return uniqueDeviceId;
	}

	public void setUniqueDeviceId(String uniqueDeviceId) {
		this.uniqueDeviceId = uniqueDeviceId;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public long getDelayMillis() {
		return delayMillis;
	}

	public void setDelayMillis(long delayMillis) {
		this.delayMillis = delayMillis;
	}

	public long getMaxDelayMillis() {
		return maxDelayMillis;
	}

	public void setMaxDelayMillis(long maxDelayMillis) {
		this.maxDelayMillis = maxDelayMillis;
	}

	public double getDelayFactor() {
		return delayFactor;
	}

	public void setDelayFactor(double delayFactor) {
		this.delayFactor = delayFactor;
	}

}
