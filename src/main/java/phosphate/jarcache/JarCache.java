/*
 * Keeps fetched jars in a local directory and finds the jar that holds a given file. An index of
 * fixed 256-byte records survives restarts. The constructor reads each record, frees those whose
 * file or signature no longer checks out, and files the rest in nameMap (jar name to entry) and
 * pathMap (directory to jars with files there). Lookups try pathMap first, then ask the loader to
 * resolve and fetch the jar.
 */
package phosphate.jarcache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarCache
{
	/**
	 * pathMap key for top-level jar entries, which have no parent directory.
	 */
	private static final String ROOT_DIR = "_root_";

	private JarCacheLoader loader;
	private File basePath;
	private RandomAccessFile idxFile;
	private HashMap<String,Vector<CacheEntry>> pathMap;
	private HashMap<String,CacheEntry> nameMap;
	private Vector<CacheEntry> freeList;
	/**
	 * Next id to hand out; it is raised past every id read from the index, as id 0 marks a free
	 * record.
	 */
	private int nextId = 1;

	public JarCache(String directory, JarCacheLoader loader) throws FileNotFoundException {
		this.pathMap = new HashMap<String,Vector<CacheEntry>>();
		this.nameMap = new HashMap<String,CacheEntry>();
		this.freeList = new Vector<CacheEntry>();
		this.loader = loader;
		basePath = new File(directory);
		if (!basePath.exists())
			basePath.mkdirs();
		File file = new File(basePath,"cache.idx");
		idxFile = new RandomAccessFile(file,"rw");
		try {
			long len = idxFile.length();
			List<CacheEntry> allEntries = new ArrayList<CacheEntry>();
			List<CacheEntry> validateEntries = new ArrayList<CacheEntry>();
			// A trailing partial record makes a read run past the end and throw, which flushes the
			// cache below.
			for (int i=0; i*CacheEntry.ENTRY_SIZE < len; i++) {
				CacheEntry entry = new CacheEntry(i);
				allEntries.add(entry);
				if (entry.id != 0 && !entry.isFree()) {
					validateEntries.add(entry);
				}
			}
			if (validateEntries.size() > 0) {
				List<String> names = new ArrayList<String>();
				List<Integer> sigs = new ArrayList<Integer>();
				for (int i=0; i<validateEntries.size(); i++) {
					CacheEntry e = validateEntries.get(i);
					names.add(e.name);
					sigs.add(e.signature);
				}
				// Results match entries by position; only a false result frees one, so an empty or
				// short list keeps the rest.
				List<Boolean> results = loader.validate(names,sigs);
				if (results.size()>0) {
					for (int i=0; i<results.size(); i++) {
						CacheEntry e = validateEntries.get(i);
						if (!results.get(i).booleanValue()) {
							e.cleanup();
						}
					}
				}
				validateEntries.clear();
			}
			for (CacheEntry entry : allEntries) {
				if (entry.isFree()) {
					freeList.add(entry);
				} else {
					nameMap.put(entry.name,entry);
					addPathMappings(entry);
				}
			}
			allEntries.clear();
		} catch (Exception e) {
			System.err.println("FileCache index corrupt, flushing all!");
			try {
				idxFile.close();
			} catch (Exception e1) {
			}
			freeList.clear();
			nameMap.clear();
			pathMap.clear();
			File[] list = basePath.listFiles();
			for (int i=0; i<list.length; i++)
				list[i].delete();
			idxFile = new RandomAccessFile(file,"rw");
		}
	}

	/**
	 * Example: "com/x/A.class" has parent "com/x", so only jars with entries directly in com/x are
	 * checked before falling back to the loader.
	 */
	public JarCacheEntry getEntry(String filename) {
		File file = new File(filename);
		String path = file.getParent();
		if (path == null)
			path = ROOT_DIR;
		Vector<CacheEntry> v;
		synchronized (pathMap) {
			if ((v=pathMap.get(path)) != null) {
				for (int i=0; i<v.size(); i++) {
					CacheEntry entry = v.elementAt(i);
					ZipEntry ze;
					if ((ze=entry.jar.getEntry(filename)) != null)
						return new JarCacheEntry(entry.jar,ze);
				}
			}
		}
		return getEntryEx(filename);
	}

	/**
	 * Returns null if the loader knows no jar for the file, the fetch fails, or the fetched jar
	 * lacks the file.
	 */
	private JarCacheEntry getEntryEx(String filename) {
		String name;
		if ((name=loader.resolve(filename)) == null)
			return null;
		CacheEntry entry = load(name);
		if (entry.isFree())
			return null;
		ZipEntry ze;
		if ((ze=entry.jar.getEntry(filename)) == null)
			return null;
 		return new JarCacheEntry(entry.jar,ze);
	}

	public boolean loadJar(String filename) {
		CacheEntry entry = load(filename);
		if (entry.isFree())
			return false;
		return true;
	}

	/**
	 * Returns the entry for a jar name, fetching it the first time; a failed fetch yields an entry
	 * that isFree(). The nameMap lock only reserves the name, so other jar names can be looked up
	 * while one is being fetched.
	 */
	private CacheEntry load(String name) {
		boolean loadRequired = false;
		CacheEntry entry;
		synchronized (nameMap) {
			if ((entry=nameMap.get(name)) == null) {
				entry = allocateEntry(name);
				entry.loading = true;
				nameMap.put(name,entry);
				loadRequired = true;
			}
		}
		// A waiter may lock the entry before the fetching thread does, hence the wait/notifyAll on
		// the loading flag.
		synchronized (entry) {
			if (loadRequired) {
				try {
					entry.signature = loader.load(entry.name,entry.file);
					entry.size = entry.file.length();
					entry.save();
					addPathMappings(entry);
				} catch (Exception e) {
					// The name is released so a later call retries, and the record is written back
					// as free for reuse.
					nameMap.remove(entry.name);
					entry.delete();
					synchronized (freeList) {
						freeList.add(entry);
					}
				}
				entry.loading = false;
				entry.notifyAll();
			} else if (entry.loading) {
				// another thread is loading this entry; wait until it finishes
				try {
					entry.wait();
				} catch (Exception e) {
				}
			}
		}
		return entry;
	}

	public File getCachedFile(String filename) {
		CacheEntry entry = load(filename);
		if (entry.isFree())
			return null;
		return entry.file;
	}

	/**
	 * Registers the jar once under each directory that directly holds one of its entries, except
	 * META-INF; the JarFile stays open in entry.jar for later lookups.
	 */
	private void addPathMappings(CacheEntry entry) {
		HashMap<String,CacheEntry> table = new HashMap<String,CacheEntry>();
		try {
			entry.jar = new JarFile(entry.file);
		} catch (Exception e) {
			System.err.println("Unable to create JarFile");
		}
		synchronized (pathMap) {
			Enumeration<JarEntry> e = entry.jar.entries();
			while (e.hasMoreElements()) {
				String name = e.nextElement().getName();
				File file = new File(name);
				String parentName = file.getParent();
				if (parentName == null)
					parentName = ROOT_DIR;
				if (parentName.equals("META-INF") || table.get(parentName)!=null)
					continue;
				table.put(parentName,entry);
				Vector<CacheEntry> v;
				if ((v=pathMap.get(parentName)) == null) {
					v = new Vector<CacheEntry>();
					pathMap.put(parentName,v);
				}
				v.add(entry);
			}
		}
	}

	/**
	 * Reuses a free record's slot in the index or appends a new one. It is only called inside
	 * load's nameMap lock, which serialises nextId.
	 */
	private CacheEntry allocateEntry(String name) {
		CacheEntry entry;
		synchronized (freeList) {
			if (freeList.size()>0) {
				entry = freeList.remove(0);
			} else {
				entry = new CacheEntry();
			}
		}
		entry.init((nextId++),name);
		return entry;
	}

	/** A fixed-size record in the index file: id, signature, size and name. */
	public class CacheEntry
	{
		/**
		 * Record: 4-byte id, 4-byte signature, 8-byte size, then the writeUTF name with its 2-byte
		 * length, leaving at most 238 bytes for the encoded name.
		 */
		public static final int ENTRY_SIZE = 256;

		protected String name = "";
		protected File file;
		protected JarFile jar;
		protected long pos;
		protected int id;
		protected int signature;
		protected long size;
		protected boolean loading;

		public CacheEntry(int idx) throws IOException {
			pos = idx * ENTRY_SIZE;
			idxFile.seek(pos);
			id = idxFile.readInt();
			signature = idxFile.readInt();
			size = idxFile.readLong();
			name = idxFile.readUTF();
			if (id >= nextId) {
				nextId = id+1;
			}
			init(id,name);
			validate();
		}

		public CacheEntry() {
			try {
				synchronized (idxFile) {
					pos = idxFile.length();
					idxFile.setLength(pos+ENTRY_SIZE);
				}
				save();
			} catch (Exception e) {
				System.err.println("Failed to save newly created CacheEntry");
				e.printStackTrace();
			}
		}

		/**
		 * Frees the entry in memory only; delete also writes the freed record back.
		 */
		public void cleanup() {
			file.delete();
			id = 0;
			file = null;
		}

		public void validate() {
			if (!isFree()) {
				if (!file.exists() || file.length()!=size) {
					cleanup();
				}
			}
		}

		public void save() throws IOException {
			// Entries share the one index file, so each record's seek and writes go together.
			synchronized (idxFile) {
				idxFile.seek(pos);
				idxFile.writeInt(id);
				idxFile.writeInt(signature);
				idxFile.writeLong(size);
				idxFile.writeUTF(name);
			}
		}

		public void delete() {
			file.delete();
			id = 0;
			file = null;
			try {
				save();
			} catch (Exception e) {
				System.err.println("Failed to save deleted CacheEntry");
			}
		}

		public boolean isFree() {
			return id==0;
		}

		/**
		 * Example: id 26 stores its jar as the file "1a" in the cache directory.
		 */
		public void init(int id, String name) {
			this.id = id;
			this.name = name;
			this.file = new File(basePath,Integer.toHexString(id));
		}
	}
}
