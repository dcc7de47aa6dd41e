/*
 * Checks the lookup order of LoaderResourceBundle on one locale file. With a language:country
 * spec, the exact Locale is tried first, then another Locale of the same language, then the
 * default Map, and finally the key itself. A missing file also gives the key.
 */
package phosphate.loader;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderResourceBundleTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fallsBackFromLanguageAndCountryToLanguageToDefaultToKey() throws Exception
	{
		File f = tmp.newFile("loader.locale");
		Files.writeString(f.toPath(), "<Loader>"
				+ "<Locale language=\"de\" country=\"DE\"><Map><Entry key=\"a\" value=\"de-DE\"/></Map></Locale>"
				+ "<Locale language=\"de\" country=\"AT\"><Map><Entry key=\"a\" value=\"de-AT\"/></Map></Locale>"
				+ "<Map><Entry key=\"a\" value=\"default\"/><Entry key=\"b\" value=\"default b\"/></Map>"
				+ "</Loader>");
		String name = f.getPath();

		assertEquals("de-DE", new LoaderResourceBundle(name, "de:DE").getLocaleString("a"));
		// No de:CH Locale exists, so the value comes from the other de Locale, de-AT.
		assertEquals("de-AT", new LoaderResourceBundle(name, "de:CH").getLocaleString("a"));
		assertEquals("default", new LoaderResourceBundle(name, "fr").getLocaleString("a"));
		// b is absent from the de-DE Locale, so the default Map supplies it.
		assertEquals("default b", new LoaderResourceBundle(name, "de:DE").getLocaleString("b"));
		assertEquals("c", new LoaderResourceBundle(name, "de:DE").getLocaleString("c"));
		assertEquals("a", new LoaderResourceBundle(new File(tmp.getRoot(), "none").getPath(), "de").getLocaleString("a"));
	}
}
