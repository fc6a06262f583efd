/*
 * Describes one mail attachment by string id, name and content type, an Integer size and a list of
 * chunk file names.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

public class MailAttachment {

	private String id;
	private String name;
	private String contentType;
	/**
	 * Boxed Integer, so it may be null; unboxing an unset size into an int throws
	 * NullPointerException.
	 */
	private Integer size;
	private List<String> chunkFiles;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

}
