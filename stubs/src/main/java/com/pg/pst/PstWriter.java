// Stand-in for a PST (Outlook personal folders file) writer. No served package writes PST files, so this plain
// stand-in packs the given mail items' MIME content into one file instead: an mbox file (RFC 4155, "mboxrd"
// quoting of "From " lines), each item led by an "X-Folder:" header that names the mail folder it came from.
package com.pg.pst;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class PstWriter implements Closeable {

	private static final Pattern FROM_LINE = Pattern.compile("^>*From ");

	private final OutputStream out;
	private int itemCount;

	public PstWriter(File pstFile) throws IOException {
		this.out = new BufferedOutputStream(new FileOutputStream(pstFile));
	}

	/** Adds one mail item (its MIME content, e.g. Graph's messages/{id}/$value) to the given folder. */
	public void addItem(String folderPath, InputStream mimeContent) throws IOException {
		SimpleDateFormat asctime = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);
		asctime.setTimeZone(TimeZone.getTimeZone("UTC"));
		write("From MAILER-DAEMON " + asctime.format(new Date()));
		write("X-Folder: " + (folderPath == null ? "" : folderPath.replaceAll("[\r\n]", " ")));
		// ISO-8859-1 maps every byte to one char, so the content keeps its bytes; lines end in LF as in mbox files
		BufferedReader reader = new BufferedReader(new InputStreamReader(mimeContent, StandardCharsets.ISO_8859_1));
		String line;
		while ((line = reader.readLine()) != null) {
			write(FROM_LINE.matcher(line).find() ? ">" + line : line);
		}
		write("");
		itemCount++;
	}

	public int getItemCount() {
		return itemCount;
	}

	private void write(String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
