/*
 * Fetches jars and resolves resource paths through HTTP GET requests to one servlet URL, choosing
 * the action with an op query parameter (ping, resolve, load, validate). init pings the server
 * first. If that ping fails, serverFailure makes later calls skip the network: resolve returns
 * null, load throws, and both validate forms report every jar as valid. resolve keeps a negative
 * cache of paths the server had no URL for, guarded by the map's own lock, so repeat lookups stay
 * local. Each call reports status to an optional progress listener, and a call that passes no
 * message reuses the last one.
 */
package phosphate.jarcache;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import phosphate.loader.AppLoaderProgress;

public class JarResolverServletLoader implements JarCacheLoader {
	/**
	 * Optional listener; the one-argument constructor leaves it null, which turns all progress
	 * reporting off.
	 */
	private AppLoaderProgress progress;
	/**
	 * progressMsg holds the last non-null message, so percent-only updates keep showing it.
	 */
	private String urlStr, progressMsg;
	/**
	 * Paths known to have no server URL; only the keys matter and the values are placeholders.
	 * Every read and write locks on the map itself.
	 */
	private HashMap<String,Object> negativeCache;
	/**
	 * Only init sets this, and nothing clears it, so one failed ping disables server access for
	 * the life of this instance.
	 */
	private boolean serverFailure;
	
	public JarResolverServletLoader(String url) {
		this(url, null);
	}
	
	public JarResolverServletLoader(String url, AppLoaderProgress progress) {
		this.progress = progress;
		this.urlStr = url;
		negativeCache = new HashMap<String,Object>();
		
		// seed the negative cache with some common non-existent resources
        // to avoid asking the server for them
		negativeCache.put("log4j.xml", new Object());
        negativeCache.put("org/apache/log4j/PatternLayoutBeanInfo.class", new Object());
        negativeCache.put("org/apache/log4j/LayoutBeanInfo.class", new Object());
        negativeCache.put("org/apache/log4j/DailyRollingFileAppenderBeanInfo.class", new Object());
        negativeCache.put("org/apache/log4j/FileAppenderBeanInfo.class", new Object());
        negativeCache.put("org/apache/log4j/WriterAppenderBeanInfo.class", new Object());
        negativeCache.put("org/apache/log4j/AppenderSkeletonBeanInfo.class", new Object());
        negativeCache.put("com/ibm/uvm/tools/DebugSupport.class", new Object());
        negativeCache.put("META-INF/services/javax.imageio.spi.ImageTranscoderSpi", new Object());
        negativeCache.put("META-INF/services/javax.imageio.spi.ImageWriterSpi", new Object());
        negativeCache.put("META-INF/services/javax.imageio.spi.ImageOutputStreamSpi", new Object());
        negativeCache.put("META-INF/services/javax.imageio.spi.ImageInputStreamSpi", new Object());
        negativeCache.put("META-INF/services/javax.imageio.spi.ImageReaderSpi", new Object());
        negativeCache.put("com/jidesoft/wizard/Product.class", new Object());
        negativeCache.put("com/jidesoft/pivot/Product.class", new Object());
        negativeCache.put("com/jidesoft/shortcut/Product.class", new Object());
        negativeCache.put("com/jidesoft/editor/Product.class", new Object());
        negativeCache.put("com/jidesoft/rss/Product.class", new Object());
        negativeCache.put("META-INF/services/org.apache.xerces.xni.parser.XMLParserConfiguration", new Object());
        negativeCache.put("org/apache/xerces/impl/msg/SAXMessages.class", new Object());
        
        // performance improvement.
        negativeCache.put("org.class", new Object());
        negativeCache.put("com.class", new Object());
        negativeCache.put("edu.class", new Object());
        negativeCache.put("net.class", new Object());
        negativeCache.put("mercury.class", new Object());
        negativeCache.put("mercury/builder.class", new Object());
        negativeCache.put("mercury/builder/configuration.class", new Object());
        negativeCache.put("zinc.class", new Object());
        negativeCache.put("zinc/devices.class", new Object());
        negativeCache.put("zinc/devices/camera.class", new Object());
        negativeCache.put("zinc/devices/scanner.class", new Object());
        negativeCache.put("com/axlogic/nab/resource/locale/nab.class", new Object());
        negativeCache.put("slate.class", new Object());
        negativeCache.put("slate/kmiConst.class", new Object());
        negativeCache.put("ruby.class", new Object());
        negativeCache.put("ruby/util.class", new Object());
        negativeCache.put("com/jidesoft/plaf/basic/basic.class", new Object());
        negativeCache.put("ruby/util/types.class", new Object());
        negativeCache.put("slate/data.class", new Object());
        negativeCache.put("com/jidesoft/swing/swing.class", new Object());
        negativeCache.put("slate/util/types/language.class", new Object());
        negativeCache.put("mercury/util.class", new Object());
	}

	/**
	 * Should run before the other calls, since they rely on serverFailure. Only whether a reply
	 * line can be read matters, not its content; any exception, such as a bad URL, a refused
	 * connection or an HTTP error, marks the server down.
	 */
	public void init() {
		this.fireProgressChange("Checking server...",100);
		try {
			URL url = new URL(urlStr+"?op=ping");
			InputStream is = url.openConnection().getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			reader.readLine();
			is.close();
		}catch(Exception e) {
			// unable to contact server, continue on
			System.out.println("Checking server "+urlStr+" failed: "+e.getMessage());	
			serverFailure = true;
		}
	}

	/** Resolves the given filepath to a URL */
	public String resolve(String filename) {
		// Returns the server's first reply line as the URL, or null when the path is filtered out,
		// cached as a miss, or the server is down or the request fails.
		String line = null;
		
		if (serverFailure)
			return null;
		
		if (filename.length()==0)
			return null;
		
		// These are plain string prefixes, so java, javax and javafoo/X.class are all skipped;
		// such paths, sun paths and the loader's own package never reach the server.
		if (filename.startsWith("java"))
			return null;
		
		if (filename.startsWith("sun"))
			return null;
		
		if (filename.startsWith("phosphate/loader"))
			return null;
		
		// files with underscores in their name are not resolved
		File file = new File(filename);
		// Only the last path segment is checked: a/b_c/D.class still goes to the server, while
		// a/b/C_D.class does not.
		if (file.getName().indexOf('_')>=0)
			return null;
		
		// test negative cache to avoid repeated hits on the server
		synchronized(negativeCache) {
			// This lock pairs with the synchronized put below, so a check and an insert from
			// different threads never touch the map at once.
			if (negativeCache.get(filename) != null) {
				return null;
			}
		}
		System.out.println("resolve("+filename+")");
		fireProgressChange("Resolving : "+file.getName(),0);
		
		try {
			// The path is URL-encoded, so a/b c.class is sent as file=a%2Fb+c.class.
			URL url = new URL(urlStr+"?op=resolve&file="+URLEncoder.encode(filename,"UTF-8"));
			InputStream is = url.openConnection().getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			line = reader.readLine();
			is.close();
		}catch(Exception e) {
			// a failed request is no miss: it is not cached, so the next call asks again
			fireProgressChange(null,100);
			return null;
		}
		
		// An empty or missing reply line is the server's miss signal, and only this case is
		// cached; the method still returns that null or empty line.
		if (line==null || line.length()==0) {
			// no url returned, put misses into our negative cache
			synchronized(negativeCache) {
				System.out.println("negativeCache.put(\""+filename+"\",new Object());");
				negativeCache.put(filename,new Object());
			}
		}
		// Progress completes at 100 whether or not a URL was found.
		fireProgressChange(null,100);
		return line;
	}

	/** Loads the given jar, return its signature */
	public int load(String srcPath, File dstFile) throws IOException {
		// The reply holds a 4-byte big-endian int signature, then a 4-byte length, then the jar
		// bytes, which are streamed into dstFile.
		int sig = 0;
		long len = 0;
		
		if (serverFailure)
			throw new IOException("Server down");
		
		System.out.println("servletLoader loading : "+srcPath);
		
		File f = new File(srcPath);
		fireProgressChange("Upgrading : "+f.getName(),0);
		try {
			URL url = new URL(urlStr+"?op=load&jar="+URLEncoder.encode(srcPath,"UTF-8"));
			InputStream is = url.openConnection().getInputStream();
			try (DataInputStream dis = new DataInputStream(is);
					FileOutputStream fos = new FileOutputStream(dstFile)) {
				sig = dis.readInt();
				// The length is read as an int and widened to long; it only feeds the percent
				// figure.
				len = dis.readInt();
				byte buf[] = new byte[8192];
				long total=0;
				int count;
				// Copies in 8 KB chunks until the end of the stream; the length from the header
				// does not stop the loop.
				while((count=dis.read(buf)) > 0) {
					fos.write(buf,0,count);
					total+=count;
					// Multiplying before dividing keeps precision: with len 20000, after the first
					// 8192 bytes this gives 819200/20000 = 40.
					int percent = (int)(total*100L/len);
					fireProgressChange(null,percent);
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
			// Any failure surfaces as one IOException; the cause is printed, not chained.
			throw new IOException("load failed");
		}
		return sig;
	}

	/** Validates the given signature for the specified file */
	public boolean validate(String name, int signature) {
		System.out.println("validate : "+name);
		// Starts true, so an error or a reply line that is missing or not a number counts as a
		// valid signature; only a numeric reply other than 1 fails it.
		boolean result = true;
		
		if (serverFailure)
			return true;
		
		File f = new File(name);
		fireProgressChange("Verifying : "+f.getName(),80);
		try {
			// Only the jar name is encoded; the int signature goes as plain decimal, e.g.
			// sig=-123456.
			URL url = new URL(urlStr+"?op=validate&jar="+URLEncoder.encode(name,"UTF-8")+"&sig="+signature);
			InputStream is = url.openConnection().getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = reader.readLine();
			System.out.println("validate line : "+line);
			is.close();
			if (Integer.parseInt(line)!=1)
				result = false;
		}catch(Exception e) {
		}
		fireProgressChange(null,100);
		return result;
	}

	/**
	 * Batched form: one request covers all jars and is answered by one comma-separated line, where
	 * the i-th token belongs to the i-th name.
	 */
	public List<Boolean> validate(List<String> nameList, List<Integer> signatures){
		// create default positive response list
		List<Boolean> results = new ArrayList<Boolean>();
		for (int i=0; i<nameList.size(); i++)
			results.add(true);
		
		if (serverFailure)
			return results;

		// When the list sizes differ, no request is sent and every jar is reported valid.
		if( nameList.size() != signatures.size() ){
			return results;
		}
		
		String commaSepNames = "";
		String commaSepSigs = "";
		String dbgNames = "";
		// Builds, e.g., names a.jar,b.jar and sigs 12,-7; dbgNames keeps only the part after the
		// last backslash, for logging.
		for( int i=0; i<nameList.size(); i++ ){
			if( i==0 ){
				commaSepNames = commaSepNames.concat( nameList.get(i) );
				commaSepSigs = commaSepSigs.concat( signatures.get(i).toString() );
				dbgNames = dbgNames.concat( nameList.get(i).substring( nameList.get(i).lastIndexOf("\\") + 1) );
			}else{
				commaSepNames = commaSepNames.concat( "," + nameList.get(i) );
				commaSepSigs = commaSepSigs.concat( "," + signatures.get(i) );				
				dbgNames = dbgNames.concat( "," + nameList.get(i).substring( nameList.get(i).lastIndexOf("\\") + 1) );				
			}
		}
		
		System.err.println( "validate : " + dbgNames );
		try {
			// The joined names are encoded as one value, so each comma becomes %2C; the sigs are
			// sent unencoded.
			URL url = new URL(urlStr+"?op=validate&jars="+URLEncoder.encode(commaSepNames,"UTF-8")+"&sigs="+commaSepSigs);
			InputStream is = url.openConnection().getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = reader.readLine();
			System.out.println("validate line : "+line);
			is.close();
			
			// tokenize our results
			String[] tokens = line.split(",");
			// A reply with a different token count is ignored and every jar stays valid; with the
			// right count, a reply of 1,0 marks only the second jar invalid.
			if( tokens.length == nameList.size() ){
				for( int i=0; i < tokens.length; i++ ){
					if( Integer.parseInt( tokens[i] ) != 1 ){
						results.set(i, false);
					}																
				}				
			}
		}catch(Exception e) {
		}

	    
		return results;	
	}
	
	/**
	 * A null msg repeats the last message, so load's per-chunk calls update only the percentage.
	 */
	private void fireProgressChange(String msg, int val) {
		if (progress!=null) {
			if (msg==null)
				msg = progressMsg;
			else
				progressMsg = msg;
			progress.onProgressChange(msg, val);
		}
	}
}
