/*
 * Watches a set of directories for jars and answers which jar holds a given file. Each added
 * directory gets a DirEntry mapping its files to JarResolverEntry records, and every jar is
 * registered in pathMap under the directories its entries live in. A daemon timer rescans all
 * directories at a fixed interval under the dirMap lock, replacing changed jars and dropping
 * vanished ones.
 */
package phosphate.jarcache;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarResolver
{
	private static final String ROOT_DIR = "_root_";
	private static final int DEFAULT_INTERVAL = 5;

	private HashMap<File,DirEntry> dirMap;
	private HashMap<String,Vector<JarResolverEntry>> pathMap = new HashMap<String,Vector<JarResolverEntry>>();
	private Timer scanTimer;

	/**
	 * The interval is in seconds; the first rescan comes one interval after construction, since
	 * add scans a directory straight away.
	 */
	public JarResolver(int scanInterval) {
		dirMap = new HashMap<File,DirEntry>();
		scanTimer = new Timer(true);
		scanTimer.scheduleAtFixedRate(new ScanTask(),scanInterval*1000L,scanInterval*1000L);
	}

	public JarResolver() {
		this(DEFAULT_INTERVAL);
	}

	public void close() {
		scanTimer.cancel();
		synchronized (dirMap) {
			dirMap.clear();
			pathMap.clear();
		}
	}

	/**
	 * Directories that don't exist or are already added are ignored.
	 */
	public void add(File dir) {
		if (dir.exists())
			synchronized (dirMap) {
				if (dirMap.get(dir)==null) {
					DirEntry dentry = new DirEntry(dir);
					dirMap.put(dir,dentry);
					scanDirectory(dentry);
				}
			}
	}

	/**
	 * Also removes every jar's pathMap registrations through cleanup before forgetting the
	 * directories.
	 */
	public void clear() {
		Collection<DirEntry> c;
		synchronized (dirMap) {
			c = dirMap.values();
			Iterator<DirEntry> i = c.iterator();
			while (i.hasNext()) {
				cleanup(i.next());
			}
			dirMap.clear();
		}
	}

	public void remove(File dir) {
		synchronized (dirMap) {
			DirEntry dentry;
			if ((dentry=dirMap.remove(dir))!=null) {
				cleanup(dentry);
			}
		}
	}

	private void cleanup(DirEntry dentry) {
		Collection<JarResolverEntry> c;
		c = dentry.nameMap.values();
		Iterator<JarResolverEntry> i = c.iterator();
		while (i.hasNext())
			delPathMappings(i.next());
		dentry.nameMap.clear();
	}

	/**
	 * Mark and sweep: each listed file marks its entry valid, unchanged entries are kept, and
	 * changed or new files are reopened. Afterwards unmarked entries are dropped and all marks are
	 * reset for the next scan. Files that don't open as jars are skipped, then hashed and retried
	 * on every scan.
	 */
	private void scanDirectory(DirEntry dentry) {
		File[] list = dentry.dir.listFiles();
		// A directory that is gone lists nothing, so its jars are dropped below.
		if (list == null)
			list = new File[0];
		for (int i=0; i<list.length; i++) {
			JarResolverEntry entry;
			if ((entry=dentry.nameMap.get(list[i]))!=null) {
				entry.valid = true;
				if (!entry.hasChanged())
					continue;
				// A changed jar's old registrations are removed before the new entry is built, so
				// pathMap never lists both.
				delPathMappings(entry);
				dentry.nameMap.remove(list[i]);
			}
			entry = new JarResolverEntry(list[i]);
			try {
				addPathMappings(entry);
				dentry.nameMap.put(list[i],entry);
			} catch (IOException e) {
			}
		}
		// drop entries whose files were not seen in this scan
		Set<File> s = dentry.nameMap.keySet();
		Iterator<File> i = s.iterator();
		while (i.hasNext()) {
			File key = i.next();
			JarResolverEntry entry = dentry.nameMap.get(key);
			if (!entry.valid) {
				delPathMappings(entry);
				entry.paths.clear();
				i.remove();
			}
			entry.valid = false;
		}
	}

	private boolean isWindowsPlatform() {
		String os = System.getProperty("os.name");
		if (os != null && os.startsWith("Windows"))
			return true;
		return false;
	}

	/**
	 * Absolute names (a leading "/", or a drive colon on Windows such as "C:\lib\a.jar") must name
	 * a file in an added directory. Other names are tried relative to each added directory, with
	 * the first match winning in HashMap order.
	 */
	public JarResolverEntry lookup(String jarfile) {

		if (jarfile == null) return null;


		if (jarfile.startsWith("/") || (isWindowsPlatform() &&
					jarfile.split(":").length > 1)) {
			File file = new File(jarfile);
			if (file.exists()) {
				File dir = file.getParentFile();
				JarResolverEntry entry;
				synchronized (dirMap) {
					DirEntry dentry;
					if ((dentry=dirMap.get(dir))==null)
						return null;
					if ((entry=dentry.nameMap.get(file))!=null)
						return entry;
				}
			}
			return null;
		}
		synchronized (dirMap) {
			Collection<DirEntry> c = dirMap.values();
			Iterator<DirEntry> i = c.iterator();
			while (i.hasNext()) {
				DirEntry dentry = i.next();
				JarResolverEntry entry;
				File file = new File(dentry.dir,jarfile);
				if ((entry=dentry.nameMap.get(file))!=null)
					return entry;
			}
		}
		return null;
	}

	/**
	 * Candidate jars are reopened from disk to check for the exact entry, so their current
	 * contents decide the match; unreadable jars are skipped.
	 */
	public JarResolverEntry resolve(String filename) {

		if (filename == null) return null;


		File file = new File(filename);
		String path = file.getParent();
		if (path == null)
			path = ROOT_DIR;
		Vector<JarResolverEntry> v;
		synchronized (pathMap) {
			if ((v=pathMap.get(path)) != null) {
				for (int i=0; i<v.size(); i++) {
					JarResolverEntry entry = v.elementAt(i);
					try {
						JarFile jar = new JarFile(entry.file);
						boolean found = jar.getEntry(filename)!=null;
						jar.close();
						if (found)
							return entry;
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * Each directory is added once per jar, tracked in entry.paths, which delPathMappings later
	 * walks to undo exactly these registrations.
	 */
	private void addPathMappings(JarResolverEntry entry) throws IOException {
		JarFile jar = new JarFile(entry.file);
		synchronized (pathMap) {
			Enumeration<JarEntry> e = jar.entries();
			while (e.hasMoreElements()) {
				String name = e.nextElement().getName();
				File file = new File(name);
				String parentName = file.getParent();
				if (parentName == null)
					parentName = ROOT_DIR;
				if (parentName.equals("META-INF") || entry.paths.get(parentName)!=null)
					continue;
				entry.paths.put(parentName,entry);
				Vector<JarResolverEntry> v;
				if ((v=pathMap.get(parentName)) == null) {
					v = new Vector<JarResolverEntry>();
					pathMap.put(parentName,v);
				}
				v.add(entry);
			}
		}
		jar.close();
	}

	/**
	 * Directories left with no jar are removed from pathMap, so resolve sees no empty lists.
	 */
	private void delPathMappings(JarResolverEntry entry) {
		synchronized (pathMap) {
			Set<String> s = entry.paths.keySet();
			Iterator<String> i = s.iterator();
			while (i.hasNext()) {
				String path = i.next();
				Vector<JarResolverEntry> v;
				if ((v=pathMap.get(path))!=null) {
					v.remove(entry);
					if (v.isEmpty())
						pathMap.remove(path);
				}
			}
		}
	}

	/**
	 * Holding dirMap for the whole scan makes add, remove, clear and lookup wait until it ends.
	 */
	private class ScanTask extends TimerTask
	{
		public void run() {
			synchronized (dirMap) {
				Collection<DirEntry> c = dirMap.values();
				Iterator<DirEntry> i = c.iterator();
				while (i.hasNext()) {
					scanDirectory(i.next());
				}
			}
		}
	}

	private class DirEntry
	{
		protected File dir;
		protected HashMap<File,JarResolverEntry> nameMap;

		public DirEntry(File dir) {
			this.dir = dir;
			nameMap = new HashMap<File,JarResolverEntry>();
		}
	}
}
