/*
 * Mutable wrapper around a list of RestoreElement, stored and returned as the same reference; it
 * is null until set.
 */
package com.pg.element;

import java.util.List;

public class RestoreElementList {

	private List<RestoreElement> restoreElements;

	public List<RestoreElement> getRestoreElements() {
		return restoreElements;
	}

	public void setRestoreElements(List<RestoreElement> restoreElements) {
		this.restoreElements = restoreElements;
	}

}
