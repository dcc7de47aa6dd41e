/*
 * Snapshot of one jar file in a watched directory: its size and modification time for change
 * checks, a folded MD5 signature, and the directories JarResolver registered it under.
 */
package phosphate.jarcache;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.HashMap;

public class JarResolverEntry
{
	protected long size,modified;
	protected int signature;
	protected boolean valid;
	/**
	 * Keys are the directories this jar is listed under in JarResolver's pathMap; values only mark
	 * presence.
	 */
	protected HashMap<String,Object> paths;
	protected File file;

	protected JarResolverEntry(File file) {
		this.file = file;
		this.size = file.length();
		this.modified = file.lastModified();
		this.signature = computeSignature(file);
		this.paths = new HashMap<String,Object>();
		this.valid = true;
	}

	/** Folds the MD5 digest of the file into an int; -1 on error. */
	public static int computeSignature(File file) {
		int val = 0;
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[1000];
			MessageDigest md = MessageDigest.getInstance("MD5");
			int cnt;
			while ((cnt=fis.read(buf,0,buf.length)) > 0) {
				md.update(buf,0,cnt);
			}
			fis.close();
			byte[] res = md.digest();
			for (int i=0; i<res.length; i++) {
				// Digest byte i is XORed in at bit (i mod 4)*8, so bytes 0, 4, 8 and 12 share the
				// low byte.
				val ^= (res[i]&0xff)<<((i&3)*8);
			}
		} catch (Exception e) {
			val = -1;
		}
		return val;
	}

	/**
	 * Compares time and length only; the content isn't re-hashed.
	 */
	public boolean hasChanged() {
		if (modified == file.lastModified() && size == file.length())
			return false;
		else
			return true;
	}

	public File getFile() {
		return file;
	}

	public int getSignature() {
		return signature;
	}

	public int getSize() {
		return (int)size;
	}
}
