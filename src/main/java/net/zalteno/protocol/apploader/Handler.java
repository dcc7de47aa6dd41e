/*
 * Serves URLs of this protocol from a JarCache: connecting drops the path's first character, turns
 * each "%20" into a space and asks the cache for that name; streams come from the found entry, and
 * the content type is guessed from the path.
 */
package net.zalteno.protocol.apploader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import phosphate.jarcache.JarCache;
import phosphate.jarcache.JarCacheEntry;

public class Handler extends URLStreamHandler
{
	protected JarCache cache;

	public Handler(JarCache c) {
		this.cache = c;
	}

	protected URLConnection openConnection(URL url)
	throws IOException {
		return new AppUrlConnection(url);
	}

	public class AppUrlConnection extends URLConnection
	{
		private JarCacheEntry entry;

		AppUrlConnection(URL url) throws IOException {
			super(url);
		}

		public void connect() throws IOException {
			// A name that no jar holds or can supply fails with a bare IOException.
			if ((entry=cache.getEntry(url.getFile().replaceAll("%20"," ").substring(1))) == null)
				throw new IOException();
			connected = true;
		}

		public InputStream getInputStream() throws IOException {
			if (!connected) {
				connect();
			}
			return entry.getInputStream();
		}

		public String getContentType() {
			return guessContentTypeFromName(url.getFile());
		}
	}
}
