package phosphate.loader;

import static org.junit.Assert.*;
import static phosphate.TestJars.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Full starts run in a child JVM: the apploader: URL factory can be set only once per JVM. */
public class DefaultLoaderTest
{
	private static final File SERVED = new File("target/served").getAbsoluteFile();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void commandLineStartFetchesAndStartsTheApplication() throws Exception
	{
		File cache = new File(tmp.getRoot(), "cache");
		String out = start(cache, "loader-addr=127.0.0.1", "loader-addr-port=" + serve(SERVED), "loader-api-port=9090");
		assertTrue(out, out.contains("protocol=http:// address=127.0.0.1 apiPort=9090"));
		assertTrue(out, out.contains("resource=Hello from the stand-in application's jar"));
		// The application jar was fetched into the cache as file 1.
		assertTrue(new File(cache, "1").exists());
		// The index is 256 bytes long, the same size JarCacheTaskTest expects after one jar.
		assertEquals(256, new File(cache, "cache.idx").length());
	}

	@Test
	public void clientCfgFileOverridesAddressProtocolAndLanguage() throws Exception
	{
		File cfg = tmp.newFile("client.cfg");
		Files.writeString(cfg.toPath(), "<client><config><entry key=\"srv-addr\">127.0.0.1</entry>"
				+ "<entry key=\"srv-addr-protocol\">http</entry><entry key=\"language\">de</entry></config></client>");
		File locale = tmp.newFile("loader.locale");
		Files.writeString(locale.toPath(), "<Loader><Locale language=\"de\" country=\"DE\"><Map>"
				+ "<Entry key=\"loader.Please_wait_id\" value=\"Bitte warten\"/></Map></Locale></Loader>");
		// The arguments name an unresolvable host and https, so the start succeeds only if the cfg
		// file's address and protocol override them.
		String out = start(new File(tmp.getRoot(), "cache"), "loader-addr=nohost.invalid", "loader-addr-protocol=https",
				"loader-addr-port=" + serve(SERVED), "cfg-file=" + cfg, "loader-locale-file=" + locale);
		assertTrue(out, out.contains("protocol=http:// address=127.0.0.1"));
		// The language de from the cfg file picks the de Locale of the locale file.
		assertTrue(out, out.contains("bundle=Bitte warten"));
	}

	@Test
	public void httpsStartTrustsThePlatformTrustStore() throws Exception
	{
		File ks = new File(tmp.getRoot(), "srv.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "srv",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		int port = serve(SERVED, ks.getPath(), "changeit");
		// The -D arguments become system properties of the child JVM, so the loader can trust the
		// certificate only through the platform trust store settings.
		String out = start(new File(tmp.getRoot(), "cache"), "-Djavax.net.ssl.trustStore=" + ks,
				"-Djavax.net.ssl.trustStorePassword=changeit", "loader-addr=127.0.0.1", "loader-addr-port=" + port,
				"loader-addr-protocol=https");
		assertTrue(out, out.contains("protocol=https:// address=127.0.0.1"));
		assertTrue(out, out.contains("resource=Hello from the stand-in application's jar"));
	}

	@Test
	public void propFileGivesTheAddressAndGetsTheOneInUseStoredBack() throws Exception
	{
		File props = tmp.newFile("loader.properties");
		Files.writeString(props.toPath(), "loader-addr=127.0.0.1\nloader-api-port=9090\n");
		String out = start(new File(tmp.getRoot(), "cache"), "loader-addr-port=" + serve(SERVED), "prop-file=" + props);
		assertTrue(out, out.contains("protocol=http:// address=127.0.0.1 apiPort=9090"));
		Properties p = new Properties();
		p.load(Files.newBufferedReader(props.toPath()));
		// The file held no protocol; the loader saved the one it used, with its ://.
		assertEquals("http://", p.getProperty("loader-addr-protocol"));
	}

	@Test
	public void propFileLoadsStoredOptionsAndKeepsOtherKeysOnSave() throws Exception
	{
		File props = tmp.newFile("loader.properties");
		Files.writeString(props.toPath(), "cache-dir=stored\nloader-addr=stored-host\n");
		HashMap<String,String> config = new HashMap<String,String>();
		config.put("cache-dir", "given");
		assertTrue(DefaultLoader.loadProperties(props.getPath(), config));
		// Values stored in the file replace the ones already in the map.
		assertEquals("stored", config.get("cache-dir"));
		assertEquals("stored-host", config.get("loader-addr"));

		// saveProperties rewrites one key and leaves the other stored keys in place.
		DefaultLoader.saveProperties(props.getPath(), "loader-addr", "new-host");
		Properties p = new Properties();
		p.load(Files.newBufferedReader(props.toPath()));
		assertEquals("stored", p.getProperty("cache-dir"));
		assertEquals("new-host", p.getProperty("loader-addr"));

		// a stored address yields to the client cfg file's srv-addr
		File cfg = tmp.newFile("client.cfg");
		Files.writeString(cfg.toPath(), "<client><config><entry key=\"srv-addr\">cfg-host</entry></config></client>");
		config.put("cfg-file", cfg.getPath());
		DefaultLoader.loadProperties(props.getPath(), config);
		assertEquals("cfg-host", config.get("loader-addr"));
		// A properties file that does not exist gives false.
		assertFalse(DefaultLoader.loadProperties(new File(tmp.getRoot(), "none").getPath(), config));
	}

	/** Starts DefaultLoader.main in a child JVM with the stand-in application; returns what went to console=FILE. */
	private String start(File cache, String... args) throws Exception
	{
		File console = new File(tmp.getRoot(), "console.txt");
		File out = new File(tmp.getRoot(), "out.txt");
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// Headless, so the child JVM's AWT does not need a display.
		cmd.add("-Djava.awt.headless=true");
		// Arguments starting with -D go before the main class as JVM options; the rest follow it
		// as loader arguments.
		for (String arg : args)
			if (arg.startsWith("-D"))
				cmd.add(arg);
		cmd.add("-cp");
		// Only the loader's own classes are on the classpath, so StubApp can be reached only
		// through the jar cache.
		cmd.add(new File("target/classes").getAbsolutePath());
		cmd.add("phosphate.loader.DefaultLoader");
		// The fixed arguments name the class the loader starts, the server path, the cache
		// directory and the console file whose text start returns.
		cmd.add("startup-class=stubapp.StubApp");
		cmd.add("loader-url=jarresolver");
		cmd.add("cache-dir=" + cache);
		cmd.add("console=" + console);
		for (String arg : args)
			if (!arg.startsWith("-D"))
				cmd.add(arg);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		// A start that takes longer than 60 seconds fails the test instead of blocking it.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// Output can land on stdout or in the console file, so both are searched, and the console
		// file may not exist.
		return Files.readString(out.toPath()) + (console.exists() ? Files.readString(console.toPath()) : "");
	}
}
