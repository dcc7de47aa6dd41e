/*
 * Wraps one entry of an open cached jar; the stream getters return null instead of throwing when
 * it can't be read.
 */
package phosphate.jarcache;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarCacheEntry
{
	private JarFile jar;
	private ZipEntry entry;

	protected JarCacheEntry(JarFile jar, ZipEntry entry) {
		this.jar = jar;
		this.entry = entry;
	}

	/**
	 * ZipEntry reports -1 when the size is unknown.
	 */
	public long getSize() {
		return entry.getSize();
	}

	public InputStream getInputStream() {
		try {
			return jar.getInputStream(entry);
		} catch (Exception e) {
			return null;
		}
	}

	public BufferedInputStream getBufferedInputStream() {
		try {
			return new BufferedInputStream(jar.getInputStream(entry));
		} catch (Exception e) {
			return null;
		}
	}
}
