package com.mivorio.dev230101.app311123;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP(S). The body is written to a ".part" file next to the
 * target and renamed onto it only when complete, so a failed or stopped download leaves no file.
 */
public final class FileFetcher {

	public interface FetchCallback {
		// The response's length in bytes; 0 when the server does not say.
		void setTotalBytes(long totalBytes);

		// Bytes received so far; returns true to stop the download.
		boolean onProgress(long progressBytes);

		// Size of the read buffer, asked once the total is known.
		int getBufferSize();
	}

	private static final int CONNECT_TIMEOUT_MILLIS = 15000;
	private static final int READ_TIMEOUT_MILLIS = 30000;

	private FileFetcher() {
	}

	/**
	 * Returns normally when the file is complete or when the callback stopped the download (no
	 * file is written then). Throws IOException for a failed connection, a response outside 2xx,
	 * a content type listed in unacceptableMimeTypes, or a failed write.
	 */
	public static void fetch(String url, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, FetchCallback callback) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP address: " + url);
		}
		HttpURLConnection http = (HttpURLConnection) connection;
		http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
		http.setReadTimeout(READ_TIMEOUT_MILLIS);
		http.setInstanceFollowRedirects(true);
		if (acceptHeader != null && acceptHeader.length() > 0) {
			http.setRequestProperty("Accept", acceptHeader);
		}
		File part = new File(file.getAbsolutePath() + ".part");
		try {
			int code = http.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + url);
			}
			String mimeType = mimeTypeOf(http.getContentType());
			if (mimeType.length() > 0 && unacceptableMimeTypes != null) {
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable != null && mimeType.equalsIgnoreCase(unacceptable.trim())) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + url);
					}
				}
			}
			long total = http.getContentLength();
			callback.setTotalBytes(total > 0 ? total : 0);

			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			boolean stopped = false;
			InputStream in = http.getInputStream();
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[Math.max(callback.getBufferSize(), 4096)];
					long received = 0;
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						received += n;
						if (callback.onProgress(received)) {
							stopped = true;
							break;
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (stopped) {
				part.delete();
				return;
			}
			if (!part.renameTo(file)) {
				throw new IOException("Unable to write " + file.getAbsolutePath());
			}
		} finally {
			if (part.exists()) {
				part.delete();
			}
			http.disconnect();
		}
	}

	// "text/html; charset=utf-8" gives "text/html"; null gives "".
	private static String mimeTypeOf(String contentType) {
		if (contentType == null) {
			return "";
		}
		int i = contentType.indexOf(';');
		String type = (i >= 0 ? contentType.substring(0, i) : contentType);
		return type.trim().toLowerCase(Locale.US);
	}
}
