/*
 * Mutable holder of a download result: the status code and reason phrase that came with it, plus
 * the content stream. The stream is stored and returned as given; nothing here reads or closes it.
 */
package com.pg.element;

import java.io.InputStream;

public class FileDownloadElement {

	private int downloadStatuscode;
	private String reasonPhrase;
	private InputStream inputStream;

	public int getDownloadStatuscode() {
		return downloadStatuscode;
	}

	public void setDownloadStatuscode(int downloadStatuscode) {
		this.downloadStatuscode = downloadStatuscode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public void setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

}
