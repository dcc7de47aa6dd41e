package phosphate.tools.ant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;

import phosphate.jarcache.JarCache;
import phosphate.jarcache.JarCacheLoader;
import phosphate.jarcache.JarResolverEntry;

/*
 * This defines an ant task that can be used to prepare a jar cache
 * from the specified group of libraries.
 */
public class JarCacheTask extends MatchingTask 
{
	private Vector<FileSet> filesets = new Vector<FileSet>();
	private String destDir;
	
	/*
	 * Sets the name of the destination directory
	 */
	public void setDestdir(String dir) {
		destDir = dir;
	}
	
	/*
	 * Adds a fileset
	 */
	public void addFileset(FileSet set) {
		filesets.addElement(set);
	}
	
	
	/*
	 * Executes the configured task
	 */
	public void execute() throws BuildException {
		if (destDir==null) {
			throw new BuildException("destdir not specified");
		}
		
		// Create a jar cache with the internal jar loader
		JarCache cache;
		try {
			// The loader below copies each jar into the cache directory and returns its signature.
			cache = new JarCache(destDir, new InternalJarLoader());
		} catch (FileNotFoundException e) {
			throw new BuildException("Unable to create jar cache");
		}
		
		// Go through each of these jar files and load it into the cache
		for (int i=0; i < filesets.size(); i++) {
			FileSet fs = filesets.elementAt(i);
			// get the files
			File baseDir = fs.getDir(getProject());
			DirectoryScanner ds = fs.getDirectoryScanner(getProject());
			String files[] = ds.getIncludedFiles();
			for (int j=0; j < files.length; j++) {
				// Only names ending exactly in ".jar" are loaded. The match is case-sensitive, so
				// other included files are skipped.
				if (files[j].endsWith(".jar")) {
					File path = new File(baseDir,files[j]);
					// The absolute path makes the loaded path independent of the build's working
					// directory.
					cache.loadJar(path.getAbsolutePath());
				}
			}
		}
	}
	
	/*
	 * Internal jar loader
	 */
	public class InternalJarLoader implements JarCacheLoader
	{
		@Override
		public void init() {
		}
		
		@Override
		public String resolve(String filename) {
			return null;
		}
		
		@Override
		public int load(String srcPath, File dstFile) throws IOException 
		{  
			int signature = 0;
			
			try {
				File file = new File(srcPath);
				// The signature is taken from the source file before it is copied.
				signature = JarResolverEntry.computeSignature(file);
				try (FileInputStream fis =new FileInputStream(file);
						FileOutputStream fos = new FileOutputStream(dstFile)) {
					byte buf[] = new byte[1024];
					int count;
					// read returns -1 at end of stream. It never returns 0 here because the buffer is
					// not empty.
					while ((count = fis.read(buf)) > 0) {
						fos.write(buf,0,count);
					}
				}
			} catch (Exception e) {
				// Any failure, including computing the signature, is reported as this one
				// IOException, and the original exception is not kept.
				throw new IOException("load failed");
			}
			return signature;
		}
		
		@Override
		public boolean validate(String name, int signature) 
		{
			return false;
		}
		
		@Override
		public List<Boolean> validate(List<String> names, List<Integer> signatures) {
			throw new UnsupportedOperationException();
		}
	}
}
