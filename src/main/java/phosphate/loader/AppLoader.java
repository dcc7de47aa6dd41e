package phosphate.loader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import net.zalteno.protocol.apploader.Handler;

import phosphate.jarcache.JarCache;
import phosphate.jarcache.JarCacheLoader;

public class AppLoader {
    private String cacheDir;
    private String launchClass;
    private JarCache cache;
    private HashMap<String,Object> context;
    private AppLauncher app;
    private ClassLoader classLoader;
    private String cfgFile;
    private Map<String,String> config;
    private LoaderResourceBundle resBundle;

    /** Constructor to be used by launchers that want to access the config file
     */
    public AppLoader(String cfgFile) {
    	this.cfgFile = cfgFile;
    }
    
    
    /** Constructor for use by app launcher.
     * 
     * @param launchClass: class that implements the AppLauncher
     * 
     * @param loader: jar cache loader that is used to fetch jars.
     * 
     * @param cacheDir: root dir for cache
     */
    public AppLoader(String launchClass, JarCacheLoader loader, String cacheDir) throws AppLoaderException {
        this.cacheDir = cacheDir;
        this.launchClass = launchClass;
        context = new HashMap<String,Object>();
        
        // instantiate cache
        try {
            cache = new JarCache(this.cacheDir, loader);
        }catch(FileNotFoundException e){
            throw new AppLoaderException("Unable to access cache directory");
        }
        // note: cfg file not loaded yet, client app can let us know by calling setCfgFile(name)
        
        // store original and create classloader
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        URL.setURLStreamHandlerFactory(new AppURLStreamHandlerFactory());
        URLClassLoader ucl;
        try {
            URL urls[] = new URL[1];
            urls[0] = new URL("apploader:/");
            ucl = new MyClassLoader(urls, cl);
        }catch(Exception e){
            throw new AppLoaderException("Unable to create URLClassLoader");
        }
        // put URLClassLoader into current thread and store a reference
        Thread.currentThread().setContextClassLoader(ucl);                
        classLoader = ucl;
    }

    
    /* Load and instantiate the application launcher class through the class loader.
     */
    public void load() throws AppLoaderException {
        Object obj = null;
        try {
        	obj = classLoader.loadClass(launchClass).newInstance();
        }catch(ClassNotFoundException e){            
            throw new AppLoaderException("Class not found", e);
        }catch(NoClassDefFoundError e){
            throw new AppLoaderException("No Class definition found", e);            
        }catch(InstantiationException e){
            throw new AppLoaderException("Instantiation error", e);            
        }catch(IllegalAccessException e) {
            throw new AppLoaderException("Illegal access", e);            
        }
        app = (AppLauncher)obj;        
    }


    /* Start the application
     * 
     * @param loaderAddrProtocol: protocol part of loader to phone communication address
     * 					
     * @param loaderAddr: address of loader to phone communication
     * 					
     * @param loaderApiPort: port number on the phone the loader can use and access external resources with
     */
    public void start(String loaderAddrProtocol, String loaderAddr, String loaderApiPort){
        Thread.currentThread().setContextClassLoader(classLoader);
        app.appLauncherEntry(this, loaderAddrProtocol, loaderAddr, loaderApiPort);
    }
    

    /* Return the application loader's jar cache
     */
    public JarCache getJarCache() {
        return cache;
    }
    
    
    /* Return the application loader's class loader object
     */
    public ClassLoader getClassLoader() { return classLoader; }

    
    /* (optional) Get a variable from 'AppLoader' class' internal storage. If variable does not exist
     * then return null. A value must be stored in the variable externally. This
     * function returns the loader's object reference on behalf of the application 'AppLauncher'.
     * 
     * @param key: key variable that was stored earlier
     */
    public Object getVar(String key) {
        return getVar(key, null);
    }
    
    /* (optional) Get a variable from 'AppLoader' class' internal storage. If variable does not exist
     * then return defVal. A value must be stored in the variable externally. This
     * function returns the loader's object reference on behalf of the application 'AppLauncher'.
     * 
     * @param key: key variable that was stored earlier
     * 
     * @param defVal: default value to return if key does not exist in storage
     */
    public Object getVar(String key, Object defVal) {
        Object obj;
        if((obj = context.get(key)) != null)
            return obj;
        return defVal;
    }

    
    /* (optional) Get a variable from 'AppLoader' class' internal storage. If variable does not exist
     * then return defVal. A string value must be stored in the variable externally. This
     * function returns the loader's object reference on behalf of the application 'AppLauncher'.
     * 
     * @param key: key variable that was stored earlier
     * 
     * @param defVal: default value to return if key does not exist in storage
     */
    public String getStrVar(String key, String defVal) {
    	return (String)getVar(key, defVal);
    }
    
    
    /* Set a variable in 'AppLoader' class' internal storage. either creates a new variable or
     * replaces an existing one. A user application may store a variable value
     * for other application modules to access
     * 
     * To retrieve a stored value use getVar()
     * 
     * @param key: key variable that is used to store data
     * 
     * @param val: value to store
     * 
     * @return previous associated value with 'key', or null if there was none
     */
    public Object setVar(String key, Object val) {
        return context.put(key, val);
    }
    
    
    /* (optional) Set the configuration file name to use
     * 
     * @param name: loader cfg file, e.g. loader.cfg
     */
    public void setCfgFile(String name) {
    	cfgFile = name;
    }
    

    /* (optional) Get configuration file name to use
     * 
     * @returns loader cfg file, e.g. loader.cfg
     */
    public String getCfgFile() {
    	return cfgFile;
    }
    
    
    /* (optional) Set the resource bundle, by predetermined locale, to use
     * 
     * @param res: Resource Bundle
     */
    public void setResBundle(LoaderResourceBundle resBundle){
    	this.resBundle = resBundle;
    }
    
    
    /* (optional) Get the resource bundle to use
     * 
     * @return loader resource bundle
     */
    public LoaderResourceBundle getResBundle(){
    	return resBundle;
    }

    
    /* (optional) Set the config information
     *
     * @param config: loader configuration information
     */
    public void setCfgInfo(Map<String,String> config){
    	this.config = config;
    }
    

    /* (optional) Get the config information
     * 
     * @return config information map
    */
    public Map<String,String> getCfgInfo(){
    	return config;
    }

    
    public class AppURLStreamHandlerFactory implements URLStreamHandlerFactory{
    	public URLStreamHandler createURLStreamHandler(String protocol){
    		if(protocol.equalsIgnoreCase("apploader"))
    			return new Handler(cache);
    		
    		return null;
    	}
    }
    
    
    /** Helper to close the splash screen when needed.
     * 
     */
    public void closeSplashWindow(){
    	DefaultLoader.closeSplashWindow();
    }
    
    
    /** Localization helper
     * 
     * @param res: resource bundle
     * @param key: string to translate
     * @return translated string or key if none available
     */
    public static String getLocaleString(ResourceBundle res, String key){
    	String value = key;
    	
    	if(res != null){
    		try{
    			value = res.getString(key);
    		}catch(Exception e){
    			// no string, return key
    		}
    	}
    	
    	return value;    	
    }
    
    
    private class MyClassLoader extends URLClassLoader {
    	public MyClassLoader(URL[] urls, ClassLoader parent){
    		super(urls, parent);    		
    	}
    	
    	public URL findResource(String name){
            return super.findResource(name);            
        }    	
    	
    	public Enumeration<URL> findResources(String name) throws IOException {
            return super.findResources(name);            
        }
    	
    	/* loadClass: Loads the class with the specified <a href="#name">binary name</a>.
    	 *            
    	 *            The search order is as follows:<ol>
    	 *            <li>Attempt to find class by matching class with binary name (default function call)<br>
    	 *            <li>If class not found, then attempt to find jar in database and load it<br>
    	 *            <ol>
       	 *            
    	 * @param name: The <a href="#name">binary name</a> of the class
    	 *
    	 * @param resolve: to resolve the class
    	 * 
    	 * @return The resulting <tt>Class</tt> object (otherwise exception is thrown)
         * @exception  ClassNotFoundException
         *             If the class could not be found
    	 */
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {            
                // check whether the class has already been loaded
                Class<?> c = findLoadedClass(name);
                if (c == null) {
                	try {
                		// try the system class loader first
                		c = findSystemClass(name);
                	} catch (ClassNotFoundException e) {
                    	try {
                        	// quickly throw it, we don't fetch framework stuff
                        	if( name.startsWith("phosphate.loader.") )
                        		throw new ClassNotFoundException();
                        	if( name.startsWith("phosphate.jarcache.") )
                        		throw new ClassNotFoundException();
                    		// load class from our loader jar cache
                        	c = findClass(name);                    		
                    	} catch (ClassNotFoundException e2) {                            	                    		
                        	// let the default loader scheme handle it                        	
                            return super.loadClass(name, resolve);
                    	}                  
                	}                    	
                }                          
            
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
        
        public PermissionCollection getPermissions(CodeSource src){
        	Permissions p = new Permissions();
        	p.add(new AllPermission());
        	return p;
        }
        
        
    }
}
