/*
 * Mutable transfer object for a downloadable file's name, paths, md5, mcName and size. Its
 * accessors only store and return fields.
 */
package com.pg.paracloud.to;

public class DownloadTO {

	private String fileName;
	private String filePath;
	private String path;
	private String md5;
	private String mcName;
	/**
	 * size defaults to 0 until setSize is called, so a 0 does not tell an empty file from an unset
	 * one; pathInsideMC likewise defaults to false.
	 */
	private long size;
	private boolean pathInsideMC;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getMcName() {
		return mcName;
	}

	public void setMcName(String mcName) {
		this.mcName = mcName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isPathInsideMC() {
		return pathInsideMC;
	}

	public void setPathInsideMC(boolean pathInsideMC) {
		this.pathInsideMC = pathInsideMC;
	}

}
