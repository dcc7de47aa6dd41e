/*
 * Boots a client application either from the command line or as an applet. Both entry points
 * gather string options into one map and pass it to startup. startup merges in a properties file
 * and an XML client cfg file, shows an optional splash image with a progress bar, and probes the
 * loader server over HTTP or HTTPS, asking for a new address when it is set up to. It then builds
 * a jar-resolving loader. All settings live in static fields that startup and processConfig fill
 * before a Worker thread calls load and then schedules startApplication on the Swing event thread.
 */
package phosphate.loader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import phosphate.jarcache.JarCacheLoader;
import phosphate.jarcache.JarResolverServletLoader;

public class DefaultLoader extends JApplet
{
	private static final long serialVersionUID = 2214442722554609480L;
	
	/* Option keys */
	private static final String OPTION_SPLASH_URL = "splash-url";
	private static final String OPTION_SPLASH_DELAY = "splash-delay";
	private static final String OPTION_SPLASH_CLOSE = "splash-close";
	private static final String OPTION_PROGRESS_POS = "progress-pos";
	private static final String OPTION_PROGRESS_WIDTH = "progress-width";
	private static final String OPTION_PROGRESS_HEIGHT = "progress-height";
	private static final String OPTION_PROGRESS_COLOR = "progress-color";
	private static final String OPTION_STARTUP_CLASS = "startup-class";
	public static final String OPTION_LOADER_ADDR_PROTOCOL = "loader-addr-protocol";
	public static final String OPTION_LOADER_ADDR = "loader-addr";
	public static final String OPTION_LOADER_ADDR_PORT = "loader-addr-port";
	public static final String OPTION_LOADER_API_PORT = "loader-api-port";
	public static final String OPTION_LOADER_URL = "loader-url";
	private static final String OPTION_PROPERTIES = "prop-file";
	private static final String OPTION_CACHE_DIR = "cache-dir";
	private static final String OPTION_CONSOLE = "console";
	private static final String OPTION_CFG_FILE = "cfg-file";
	private static final String OPTION_SECURE_CTX = "secure";
	private static final String OPTION_SECURE_CACHE_CTX = "secureCache";
	public static final String OPTION_LOADER_LOCALE = "loader-locale";
	public static final String OPTION_LOCALE_FILE = "loader-locale-file";

	/* Optional splash window */
	private static URL splashUrl;
	private static Point progressPos;
	/**
	 * A width of 0 means no progress bar is built, even when a position is given.
	 */
	private static int progressWidth = 0;
	private static int progressHeight = 12;
	private static Color progressColor;
	private static String startupClassName;
	private static String loaderUrl;
	private static String cacheDir;
	/**
	 * Minimum number of seconds the splash stays up, counted from startTime, enforced in
	 * closeSplashWindow.
	 */
	private static int splashDelay = 4;
	private static boolean splashClose = true;
	private static JWindow window = null;
	private static JProgressBar bar = null;
	private static AppLoader loader;
	private static long startTime;
	/**
	 * pmsg and pval are written by the progress callback on any thread and read by progressChange
	 * on the event thread.
	 */
	private static String pmsg;
	private static int pval;
	private static String console;
	private static String cfgFile;
	private static String loaderAddrProtocol;
	private static String loaderAddr;
	private static String loaderAddrPort;
	private static String loaderApiPort;
	private static LoaderResourceBundle resBundle;
	/**
	 * The cfgSrv fields and cfgLanguage are filled by loadDataFromClientCfg. When they are
	 * non-null, they take priority over the page or argument options.
	 */
	private static String cfgSrvAddrProtocol;
	private static String cfgSrvAddr;
	private static String cfgLanguage;
	
	static {
		// Runs once when the class is initialised, before main or init, so every later HTTPS probe
		// uses the socket factory installed here.
		trustAllCertificates();
	}

	
	public static void main(String[] args)
	{
		HashMap<String,String> config = new HashMap<String,String>();

		for(int i=0;i<args.length;i++)
		{
			String[] frags = args[i].split("=");
			if(frags.length == 2)
			{
				config.put(frags[0], frags[1]);
			}
		}
				
		startup(config,null);
	}

	
	public void init()
	{
		HashMap<String,String> config = new HashMap<String,String>();

		// getParameter gives null for an absent parameter. The null is stored, and startup treats
		// a null value the same as a missing key.
		config.put(OPTION_SPLASH_URL,getParameter(OPTION_SPLASH_URL));
		config.put(OPTION_SPLASH_DELAY,getParameter(OPTION_SPLASH_DELAY));
		config.put(OPTION_SPLASH_CLOSE,getParameter(OPTION_SPLASH_CLOSE));
		config.put(OPTION_PROGRESS_POS,getParameter(OPTION_PROGRESS_POS));
		config.put(OPTION_PROGRESS_WIDTH,getParameter(OPTION_PROGRESS_WIDTH));
		config.put(OPTION_PROGRESS_HEIGHT,getParameter(OPTION_PROGRESS_HEIGHT));
		config.put(OPTION_PROGRESS_COLOR,getParameter(OPTION_PROGRESS_COLOR));
		config.put(OPTION_STARTUP_CLASS,getParameter(OPTION_STARTUP_CLASS));
		config.put(OPTION_CACHE_DIR,getParameter(OPTION_CACHE_DIR));
		config.put(OPTION_PROPERTIES,getParameter(OPTION_PROPERTIES));
		config.put(OPTION_LOADER_ADDR,getParameter(OPTION_LOADER_ADDR));
		config.put(OPTION_LOADER_ADDR_PROTOCOL,getParameter(OPTION_LOADER_ADDR_PROTOCOL));
		config.put(OPTION_LOADER_ADDR_PORT,getParameter(OPTION_LOADER_ADDR_PORT));
		config.put(OPTION_LOADER_API_PORT,getParameter(OPTION_LOADER_API_PORT));
		config.put(OPTION_LOADER_URL,getParameter(OPTION_LOADER_URL));
		config.put(OPTION_CONSOLE,getParameter(OPTION_CONSOLE));
		config.put(OPTION_CFG_FILE,getParameter(OPTION_CFG_FILE));
		config.put(OPTION_LOADER_LOCALE,getParameter(OPTION_LOADER_LOCALE));
		config.put(OPTION_LOCALE_FILE,getParameter(OPTION_LOCALE_FILE));
		config.put(OPTION_SECURE_CTX,getParameter(OPTION_SECURE_CTX));
		config.put(OPTION_SECURE_CACHE_CTX,getParameter(OPTION_SECURE_CACHE_CTX));
	
		startup(config,this);
	}


	static void startup(HashMap<String,String> config,JApplet applet)
	{
		startTime = System.currentTimeMillis();
		String str;
		
		// Done first because loadProperties puts every property into config, overwriting the page
		// or argument value of the same name.
		if((str=config.get(OPTION_PROPERTIES)) != null)
		{
			loadProperties(str, config);
		}
		
		if((str=config.get(OPTION_SPLASH_URL)) != null)
		{
			try
			{
				splashUrl = new URL(str);
			}
			catch (MalformedURLException e)
			{
				System.out.println("Splash url is not well formed");
			}
		}
		
		if((str=config.get(OPTION_SPLASH_DELAY)) != null)
		{
			// A non-numeric value throws NumberFormatException, which is not caught and ends
			// startup; the same holds for the other integer options.
			splashDelay = Integer.parseInt(str);
		}

		if((str=config.get(OPTION_SPLASH_CLOSE)) != null)
		{
			splashClose = Boolean.parseBoolean(str);
		}
		
		if((str=config.get(OPTION_PROGRESS_POS)) != null)
		{
			String[] vals = str.split(",");
			
			// Expects "x,y", for example "20,300" becomes Point(20,300). Any other number of parts
			// leaves progressPos unset.
			if(vals.length == 2)
			{
				progressPos = new Point(Integer.parseInt(vals[0]),Integer.parseInt(vals[1]));
			}
		}
		
		if((str=config.get(OPTION_PROGRESS_WIDTH)) != null)
		{
			progressWidth = Integer.parseInt(str);
		}
		
		if((str=config.get(OPTION_PROGRESS_HEIGHT)) != null)
		{
			progressHeight = Integer.parseInt(str);
		}
		
		if((str=config.get(OPTION_PROGRESS_COLOR)) != null)
		{
			String[] vals = str.split(",");
			
			// Expects "r,g,b" with each part from 0 to 255. Color throws IllegalArgumentException
			// for values outside that range.
			if(vals.length == 3)
			{
				progressColor = new Color(Integer.parseInt(vals[0]),Integer.parseInt(vals[1]),Integer.parseInt(vals[2]));
			}
		}
		
		/* check for cached server address */
		String clientCfgFileName = config.get(OPTION_CFG_FILE);
		// The protocol and address found in the cfg file override config, but the port always
		// comes from config.
		loadDataFromClientCfg(clientCfgFileName);
		loaderAddrProtocol = (cfgSrvAddrProtocol != null) ? cfgSrvAddrProtocol : config.get(OPTION_LOADER_ADDR_PROTOCOL);
		loaderAddr = (cfgSrvAddr != null) ? cfgSrvAddr : config.get(OPTION_LOADER_ADDR);
		loaderAddrPort = config.get(OPTION_LOADER_ADDR_PORT);
		if (loaderAddrPort == null) 
		{
			// Used when no port option is given.
			loaderAddrPort = "2080";
		}
		loaderApiPort = config.get(OPTION_LOADER_API_PORT);
		if (loaderAddrProtocol == null) 
		{
			loaderAddrProtocol = "http://";
		}
		if (loaderAddrProtocol.indexOf("://")<0)
		{
			loaderAddrProtocol += "://";
		}
		
		
		/* loader dialog strings from the locale file, language from the cfg file or English by default */
		resBundle = loadLocale(config.get(OPTION_LOCALE_FILE), 
				cfgLanguage != null ? cfgLanguage : "en"); 
		
		if(splashUrl != null)
		{
			window = new JWindow();

			// The image size read here sets the window, pane and label bounds, so the splash is
			// exactly the size of the image.
			ImageIcon img = new ImageIcon(splashUrl); 
			int width = img.getIconWidth();
			int height = img.getIconHeight();

			JLabel label = new JLabel(img);
			JLayeredPane pane = new JLayeredPane();
			
			window.add(pane);

			pane.setBounds(0, 0, width, height);
			pane.add(label,JLayeredPane.DEFAULT_LAYER);
			label.setBounds(0, 0, width, height);
			
			// The bar is built only when both a position and a positive width are given; otherwise
			// bar stays null and progressChange does nothing.
			if(progressPos != null && progressWidth > 0)
			{
				bar = new JProgressBar(0, 100);
				bar.setStringPainted(true);
				bar.setBorderPainted(false);				
				
				String str1 = resBundle.getLocaleString("loader.Connecting_to_server_id");
				String str2 = resBundle.getLocaleString("loader.Please_wait_id");				
				bar.setString(str1 + " " + loaderAddr + " ... " + str2);
				
				if(progressColor != null)
				{
					bar.setForeground(progressColor);
				}
				
				pane.add(bar, JLayeredPane.PALETTE_LAYER);
				bar.setBounds((int)progressPos.getX(), (int)progressPos.getY(), progressWidth, progressHeight);
			}
			
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres the window. For example, a 1920x1080 screen and a 400x300 image give
			// (760,390).
			int x = (dim.width-width)/2;
			int y = (dim.height-height)/2;
			
			window.setBounds(x,y,width,height);
			window.setVisible(true);
		}

		// Runs after the splash is shown. It can throw for a missing option, which escapes startup
		// because it sits outside the try below; it can also block on dialogs or end the process.
		processConfig(config);
		
		// Writes back the final address and protocol, which may come from the cfg file or a user
		// dialog, so that the next loadProperties sees them.
		if((str=config.get(OPTION_PROPERTIES)) != null)
		{
			saveProperties(str, OPTION_LOADER_ADDR, loaderAddr);
			saveProperties(str, OPTION_LOADER_ADDR_PROTOCOL, loaderAddrProtocol);
		}
		
		if(console != null)
		{
			try
			{
				// From here on, both standard output and error go to the console file; output
				// before this point went to the original streams.
				PrintStream ps = new PrintStream(new FileOutputStream(console));

				System.setOut(ps);
				System.setErr(ps);
			}
			catch (FileNotFoundException e)
			{
				System.out.println("Failed to redirect console output");
			}
		}
		
		/*
		 * load passagepoint jar using the given loader addr from webpage
		 * or file cfg or login dialog...
		 */
		try
		{
			JarCacheLoader jcLoader = new JarResolverServletLoader(loaderUrl, new AppLoaderProgress()
			{
				// May be called from any thread. The values are stored first, then the bar update
				// is run on the event thread.
				public void onProgressChange(String msg, int val)
				{
					pmsg = msg;
					pval = val;
	
					// Already on the event thread, so the bar is updated directly instead of being
					// queued.
					if(SwingUtilities.isEventDispatchThread())
					{
						progressChange();
					}
					else
					{
						try
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									progressChange();
								}
							});
						}
						catch (Exception e)
						{
						}
					}
				}
			});
			
			// The jar loader is initialised before AppLoader is constructed with it.
			jcLoader.init();
			
			loader = new AppLoader(startupClassName, jcLoader, cacheDir);
			
			if(applet != null)
			{
				// Only the applet path exposes the applet to the loaded application, under the
				// name "applet".
				loader.setVar("applet",applet);
			}
			
			loader.setCfgFile(cfgFile);
			loader.setCfgInfo(config);
			loader.setResBundle(resBundle);
			
			// load runs on its own thread so the event thread stays free to repaint the splash and
			// progress bar.
			Worker w = new Worker();

			w.start();
		}
		catch (Exception e)
		{
			// Any failure while building the loader is only printed, and no Worker is started.
			e.printStackTrace();
		}
	}

	
	public static void startApplication(String loaderAddrProtocol, String loaderAddr, String loaderApiPort)
	{
		// When splashClose is false, the splash window stays open while the application starts.
		if(splashClose)
		{
			closeSplashWindow();
		}
		loader.start(loaderAddrProtocol,loaderAddr,loaderApiPort);
	}

	
	public static void closeSplashWindow()
	{
		if(window != null)
		{
			// Example: with splashDelay 4 and 1500 ms elapsed, delta is 1500 and the thread sleeps
			// 2500 ms. When it is called from startApplication, this sleep happens on the event
			// thread.
			long delta = System.currentTimeMillis()-startTime;
			
			if(delta < splashDelay*1000)
			{
				try
				{
					Thread.sleep(splashDelay*1000-delta);
				}
				catch (Exception e)
				{
				}
			}
			
			// bar is cleared before dispose, so later progress callbacks find null and do nothing.
			bar = null;
			window.dispose();
			window = null;
		}
	}

	
	/**
	 * Returns the HTTP status of a connection to the URL. The result is 503 when the URL is
	 * malformed, the connection fails, or the connection is not HTTP.
	 */
	private static int checkURLConnection(String urlString)
	{
		int response = HttpURLConnection.HTTP_UNAVAILABLE;
		// setFollowRedirects is a static, JVM-wide switch. With redirects off, a 3xx reply is
		// returned as is and counts as not OK.
		HttpURLConnection.setFollowRedirects(false);
		try 
		{
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			
			if (connection instanceof HttpURLConnection) 
			{
				HttpURLConnection httpConnection = (HttpURLConnection)connection;
				httpConnection.connect();
				response = httpConnection.getResponseCode();
				httpConnection.disconnect();
			}
		} 
		catch (IOException e) 
		{
			System.out.println("check http exception: "+e.getMessage());
			e.printStackTrace();
		}
		return response;
	}
	
	private static int checkURLConnectionSSL(String urlString)
	{
		int response = HttpsURLConnection.HTTP_UNAVAILABLE;
		HttpsURLConnection.setFollowRedirects(false);
		
		try 
		{
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
						
			// Only an https URL yields an HttpsURLConnection; any other URL leaves the result at
			// 503.
			if (connection instanceof HttpsURLConnection) 
			{
				HttpsURLConnection httpConnection = (HttpsURLConnection)connection;
				httpConnection.connect();
				response = httpConnection.getResponseCode();
				httpConnection.disconnect();
			}
		} 
		catch (IOException e) 
		{
			System.out.println("check https exception: "+e.getMessage());
			e.printStackTrace();
		}
		return response;
	}
	
	
	static void processConfig(HashMap<String,String> config)
	{
		/*
		 * check if server is responding to given addr/port/api
		 * if yes then continue else quit ..
		 */
	
		if((startupClassName = config.get(OPTION_STARTUP_CLASS)) == null)
		{
			// This and the two checks below throw IllegalStateException out of processConfig and
			// startup when the option is missing.
			throw new IllegalStateException("Startup class not specified");
		}
		
		if((cacheDir = config.get(OPTION_CACHE_DIR)) == null)
		{
			throw new IllegalStateException("Cache directory not specified");
		}
		
		console = config.get(OPTION_CONSOLE);
		cfgFile = config.get(OPTION_CFG_FILE);
		
		String loaderUri = null;		
		if((loaderUri = config.get(OPTION_LOADER_URL)) == null)
		{
			throw new IllegalStateException("Loader url not specified");
		}
		
		if(loaderUri != null)
		{
			loaderUrl = loaderAddrProtocol+loaderAddr+":"+loaderAddrPort+"/"+loaderUri;			
			int stsCode = HttpURLConnection.HTTP_UNAVAILABLE;
			if(loaderAddrProtocol.indexOf("http://")>=0)
			{
				stsCode = checkURLConnection(loaderUrl);
			}
			else
			{
				stsCode = checkURLConnectionSSL(loaderUrl);
			}
			
			/*
			 * Check also client envi var PP == client to launch msg dialog
			 */
			String ppEnv = System.getenv("PP");
	
			if (stsCode != HttpURLConnection.HTTP_OK)
			{
				String title, desc;
				// Unless PP is "client", ignoring case, a failed probe shows an error dialog and
				// ends the process with status 0.
				if (ppEnv == null 
						|| (ppEnv!=null && !ppEnv.equalsIgnoreCase("client")))
				{
					desc = resBundle.getLocaleString("loader.Cannot_connect_to_server_id");
					title = resBundle.getLocaleString("loader.Connection_Error_id");
					JOptionPane.showMessageDialog(null, desc + " " + loaderAddr, title, JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}
				
				if (ppEnv!=null && ppEnv.equalsIgnoreCase("client"))
				{
					// Set to OK so the first prompt asks plainly for an address. After a failed
					// probe, later prompts show the connection error instead.
					stsCode = HttpURLConnection.HTTP_OK;
					desc = "";
					do
					{
						title = resBundle.getLocaleString("loader.title_pp_server_id");
						if (stsCode != HttpURLConnection.HTTP_OK) 
						{
							desc = resBundle.getLocaleString("loader.Cannot_connect_to_server_id") + " " 
									+ loaderAddrProtocol + loaderAddr;
						}
						else
						{
							desc = resBundle.getLocaleString("loader.server_domain_name_ip_address_id");
						}
						int msgType = (stsCode != HttpURLConnection.HTTP_OK)?JOptionPane.ERROR_MESSAGE:JOptionPane.PLAIN_MESSAGE;
						
						// The entered text replaces the address; no protocol or port is asked for.
						loaderAddr = JOptionPane.showInputDialog(null, desc, title, msgType);
						// Cancelling the dialog returns null and ends the process.
						if ( loaderAddr == null){
							System.exit(0);
						}
						loaderUrl = loaderAddrProtocol+loaderAddr+":"+loaderAddrPort+"/"+loaderUri;			
						stsCode = HttpURLConnection.HTTP_UNAVAILABLE;
						if(loaderAddrProtocol.indexOf("http://")>=0)
						{
							stsCode = checkURLConnection(loaderUrl);
						}
						else
						{
							stsCode = checkURLConnectionSSL(loaderUrl);
						}
					} while (stsCode != HttpURLConnection.HTTP_OK);
				}
			}
			
			if (stsCode != HttpURLConnection.HTTP_OK && ppEnv != null && ppEnv.equalsIgnoreCase("client"))
			{
				JOptionPane.showMessageDialog(null, 
						"PassagePoint client failed to update, please check your server port configuration.", 
						"Alert", JOptionPane.ERROR_MESSAGE);
			}
			
			/* when address is changed then config is updated for loader dialog */
			config.put(OPTION_LOADER_ADDR,loaderAddr);
			// Stores the possibly changed address and protocol back into config, which AppLoader
			// later receives through setCfgInfo.
			config.put(OPTION_LOADER_ADDR_PROTOCOL,loaderAddrProtocol);
		}		
	}


	static LoaderResourceBundle loadLocale(String xmlFileName, String locale)
	{
		// The locale file name may be null when the option is absent; it is passed unchanged.
		return new LoaderResourceBundle(xmlFileName, locale);
	}


	/* reads srv-addr, srv-addr-protocol and language entries from the client cfg file */
	static void loadDataFromClientCfg(String fileName)
	{
		File f = null;
		// A null name or a missing file leaves the cfg fields unchanged.
		if(fileName != null && (f = new File(fileName)).exists())
		{
			Element root = null;
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// External general and parameter entities are switched off before parsing, so the
				// cfg file cannot pull in outside content.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document xmlDocument = builder.parse(new FileInputStream(f));
				root = xmlDocument.getDocumentElement();
			}
			catch (Exception e)
			{
			}
			
			// A parse failure is swallowed above and leaves root null, so no field is set.
			if(root != null)
			{
				NodeList nl = root.getChildNodes();
				for(int i=0;i<nl.getLength();i++)
				{
					Node n = nl.item(i);
					// Only config elements directly under the root are read, each holding entry
					// children, as in <root><config><entry
					// key="srv-addr">host</entry></config></root>.
					if(n.getNodeName().equals("config"))
					{
						NodeList entryList = n.getChildNodes();
						for(int j=0;j<entryList.getLength();j++)
						{
							Node node = entryList.item(j);
							if(node.getNodeName().equals("entry"))
							{
								// An entry without a key attribute throws NullPointerException
								// here, and this part is not inside the try.
								String key = node.getAttributes().getNamedItem("key").getNodeValue();
								if(key.equals("srv-addr"))
								{
									// Whitespace in the element text is kept as is. If the key
									// appears more than once, the last entry wins.
									cfgSrvAddr = node.getTextContent();
									System.out.println("Found srv-addr=" + cfgSrvAddr + " in " + fileName);
								}
								if(key.equals("srv-addr-protocol"))
								{
									cfgSrvAddrProtocol = node.getTextContent();
									System.out.println("Found srv-addr-protocol=" + cfgSrvAddrProtocol + " in " + fileName);
								}
								if(key.equals("language"))
								{
									cfgLanguage = node.getTextContent();
									System.out.println("Found language=" + cfgLanguage + " in " + fileName);
								}
							}
						}
					}
				}
			}
		}
	}
	
			
	static boolean loadProperties(String filename, HashMap<String,String> config)
	{
		// Returns false only when the file does not exist. A missing file adds nothing to config.
		boolean propFileExists = true;
		String clientCfgFileName = config.get(OPTION_CFG_FILE);
		try
		{
			File propFile = new File(filename);
			propFileExists = propFile.exists();
			Properties p = new Properties();

			if(propFileExists)
			{
				FileInputStream fis = new FileInputStream(propFile);
				BufferedInputStream bis = new BufferedInputStream(fis);

				p.load(bis);
				bis.close();
			}
			
			// Every property is copied into config, overwriting options of the same name.
			for(Enumeration<?> e = p.propertyNames();e.hasMoreElements();)
			{
				String name = (String)e.nextElement();
				String value = p.getProperty(name);
				
				/*
				 * could be loader-address stored in cached prop file 
				 * which is obsolete now, so we check the cfg file
				 * in case a new address is set 
				 */
				if (clientCfgFileName != null && name.equals(OPTION_LOADER_ADDR))
				{
					System.out.println("Checking client cfg file " + clientCfgFileName);
					loadDataFromClientCfg(clientCfgFileName);
					if (cfgSrvAddr != null && !cfgSrvAddr.equals(value))
					{
						System.out.println("Using srv-addr=" + cfgSrvAddr);
						value = cfgSrvAddr;
					}
				}
								
				if (clientCfgFileName != null && name.equals(OPTION_LOADER_ADDR_PROTOCOL))
				{
					System.out.println("Checking client cfg file " + clientCfgFileName);
					loadDataFromClientCfg(clientCfgFileName);
					// When the cfg file has no protocol, the value already in config is used. It
					// therefore replaces the cached protocol when the two differ.
					if (cfgSrvAddrProtocol == null)
					{
						cfgSrvAddrProtocol = config.get(OPTION_LOADER_ADDR_PROTOCOL);
					}
					if (cfgSrvAddrProtocol != null && !cfgSrvAddrProtocol.equals(value))
					{
						System.out.println("Using srv-addr=" + cfgSrvAddrProtocol);
						value = cfgSrvAddrProtocol;
					}
				}
				
				config.put(name,value);
			}
		}
		catch (Exception ex)
		{
			System.out.println("Unable to process properties file : "+ex.getMessage());
		}
		
		return propFileExists;
	}

	
	/**
	 * Reads the whole file, changes one key and rewrites the file, creating it when absent. Each
	 * call to this method rewrites the file.
	 */
	static void saveProperties(String filename, String prop, String value)
	{
		try
		{
			File propFile = new File(filename);
			Properties p = new Properties();

			// When the file does not exist yet, only this one key is written.
			if(propFile.exists())
			{
				FileInputStream fis = new FileInputStream(propFile);
				BufferedInputStream bis = new BufferedInputStream(fis);

				p.load(bis);
				bis.close();
				fis.close();
			}
			
			p.setProperty(prop, value);
			
			FileOutputStream fos = new FileOutputStream(propFile);
			p.store(fos, null);
			fos.close();
		}
		catch (Exception ex)
		{
			System.out.println("Unable to save properties file : "+ex.getMessage());
		}
	}


	/**
	 * Must run on the event thread. It shows the latest pmsg and pval, so several queued calls may
	 * all display the newest message.
	 */
	public static void progressChange()
	{
		if(bar != null)
		{
			bar.setString(pmsg);
			bar.setValue(pval);
		}
	}

	
	public static class Worker extends Thread
	{
		public void run()
		{
			try
			{
				// Any failure in load closes the splash, shows a connection error naming the
				// address, and ends the process with status 0.
				loader.load();
			}
			catch (Exception e)
			{
				closeSplashWindow();
				String desc = resBundle.getLocaleString("loader.Cannot_connect_to_server_id");
				String title = resBundle.getLocaleString("loader.Connection_Error_id");
				JOptionPane.showMessageDialog(null, desc + " " + loaderAddr, title, JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
			
			if(bar!=null){

				try
				{
					// invokeAndWait resets the bar text before startApplication is queued below.
					SwingUtilities.invokeAndWait(new Runnable(){
						public void run(){
							String str1 = resBundle.getLocaleString("loader.Connecting_to_server_id");
							String str2 = resBundle.getLocaleString("loader.Please_wait_id");
							bar.setString(str1 + " ... " + str2);
						}
					});
				}
				catch (Exception e)
				{
				}		
			}
				
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					// Runs on the event thread with the address and protocol as left by
					// processConfig, including any address typed in the dialog.
					startApplication(loaderAddrProtocol, loaderAddr, loaderApiPort);
				}				
			});
		}
	}

	/*
	 * Installs a TLSv1.2 socket factory that validates server certificates
	 * with the platform's default trust managers; host names are checked
	 * by the platform's default hostname verifier.
	 */
    public static void trustAllCertificates() {
        try {
            // setDefaultSSLSocketFactory changes the factory for every later HttpsURLConnection in
            // the JVM. If this fails, the error is printed and the platform default stays in
            // place.
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null , null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
    }
}
