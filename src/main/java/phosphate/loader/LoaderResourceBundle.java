/*
 * Reads locale strings from an XML file and answers lookups by key. The constructor parses the
 * file and builds maps keyed by "default", by language, and by "language:country". It then picks
 * the current map for the requested locale once. getLocaleString looks in the current map, then
 * the default map, and otherwise returns the key itself. The ResourceBundle lookup methods are
 * unsupported.
 */
package phosphate.loader;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * This is a Resource locale data file loader
 */
public class LoaderResourceBundle extends ResourceBundle 
{
	private String xmlFileName;
	private String locale;
	
	/**
	 * Holds each Entry map under its lookup key. It is null when the file is absent, and then
	 * every lookup returns the key unchanged.
	 */
	private Map<String,Map<String, String>> contents;
	private Map<String, String> defaultContent;
	private Map<String,String> currContent;
	
	public static void main(String[] args) {
		String name = "/home/devuser/work/shell/shell3/config/code/dev/src/jsclasses/Configure.locale";
		String locale = "de";
		LoaderResourceBundle rb = new LoaderResourceBundle(name,locale);
		System.out.println("Cancel = " + rb.getLocaleString("Config.Cancel_id"));
	}
	
	public LoaderResourceBundle(String xmlFileName, String locale) {
		this.xmlFileName = xmlFileName;
		this.locale = locale;
		contents = new HashMap<String,Map<String,String>>();
		init();
	}

	private void init() {
		File f = null;
		if (xmlFileName != null && (f = new File(xmlFileName)).exists()) {
			Element root = getRootElement(f);
			if (root != null) {
				initResourceBundle(root);
			}
			
			// This stays null when the root has no direct Map child, or when parsing failed.
			defaultContent = contents.get("default");
		} else {
			contents = null;
		}
		
		// Try the full "language:country" key first, then the language alone
		if (locale != null && contents != null) {
			// For "de:CH", the full key "de:CH" is tried first and then "de". For plain "de", both
			// lookups use "de".
			String tokens[] = locale.trim().split(":");
			if (tokens.length > 0) {
				String l = tokens[0];
				currContent =  contents.get(locale.trim());
				if (currContent == null) {
					currContent = contents.get(l);	
				}
			}
		}
		
		if (currContent == null) {
			currContent = defaultContent;
		}
	}

	private Element getRootElement(File xmlFile) {
		Element rootElement = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDocument = builder.parse(xmlFile);
			rootElement = xmlDocument.getDocumentElement();
		} catch(Exception e) {
			// A parse failure leaves contents empty rather than null. Both maps then end up null,
			// so lookups still fall back to the key.
			rootElement = null;
		}
		return rootElement;
	}
	
	private void initResourceBundle(Element root) 
	{
		Map<String, String> lc = null;
		
		NodeList nl = root.getChildNodes();
		for (int i=0 ; i < nl.getLength(); i++) 
		{
			Node n = nl.item(i);
			if (n.getNodeName().equals("Locale")) 
			{
				// Each Locale element must carry a language attribute. Without it getNamedItem
				// returns null and this line throws.
				String language = n.getAttributes().getNamedItem("language").getNodeValue();
				Node countryNode = n.getAttributes().getNamedItem("country");
				String country = countryNode != null ? countryNode.getNodeValue() : "";
				
				NodeList nodeList = n.getChildNodes();
				for (int j=0; j < nodeList.getLength(); j++ ) 
				{
					Node node = nodeList.item(j);
					if (node.getNodeName().equals("Map")) {
						 lc = extractLocaleContent(node);
						 // A Locale without a country is also stored under "de:" with an empty
						 // country. A later Locale with the same language replaces the
						 // language-only entry.
						 contents.put(language,lc);
						 contents.put(language+":"+country,lc);
					}
				}
				
			}
			if (n.getNodeName().equals("Map")) 
			{
				// Only the last top-level Map is kept as the default.
				contents.put("default", extractLocaleContent(n));
			}
		}
	}
	
	private Map<String,String> extractLocaleContent(Node map) 
	{
		Map<String, String> localeContent = new HashMap<String, String>();
		
		NodeList nl = map.getChildNodes();
		for (int i=0 ; i < nl.getLength(); i++) 
		{
			Node node = nl.item(i);
			if (node.getNodeName().equals("Entry")) {
				// Each Entry needs both key and value attributes. When a key repeats within one
				// Map, the last value wins.
				String key = node.getAttributes().getNamedItem("key").getNodeValue();
				String value = node.getAttributes().getNamedItem("value").getNodeValue();
				localeContent.put(key, value);
			} 
			
		}
		return localeContent;
	}
	
	@Override
	public Enumeration<String> getKeys() {
		// Callers are expected to use getLocaleString; the inherited getString and getKeys paths
		// fail here.
		throw new IllegalStateException("OperationNotSupported!");
	}

	@Override
	protected Object handleGetObject(String key) {
		throw new IllegalStateException("User getLocaleString(key) instead");
	}
	
	/*
	 * Returns the string for the key in the current locale, falling back
	 * to the default map and finally to the key itself.
	 */
	public String getLocaleString(String key) {
		String value = null;
		
		if (contents == null) {
			value  = key;
		} else {
			value = currContent != null ? currContent.get(key) : null;
			// This fallback runs even when currContent already is the default map; that second
			// lookup simply finds nothing new.
			if (value == null && defaultContent != null) {
				value = defaultContent.get(key);
			}
			if (value == null) {
				value = key;
			}
		}
		return value;
	}
	
}
