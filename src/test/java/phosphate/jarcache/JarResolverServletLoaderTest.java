package phosphate.jarcache;

import static org.junit.Assert.*;
import static phosphate.TestJars.*;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarResolverServletLoaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void resolvesLoadsAndValidatesOneAndMany() throws Exception
	{
		File served = tmp.newFolder();
		// The space in the jar name must survive the round trip through the server's query string.
		File jar = write(new File(served, "a b.jar"), "pkg/a.txt", "one");
		JarCacheLoader loader = loader(serve(served));
		int sig = JarResolverEntry.computeSignature(jar);

		assertEquals(jar.getPath(), loader.resolve("pkg/a.txt"));
		File copy = tmp.newFile();
		assertEquals(sig, loader.load(jar.getPath(), copy));
		assertEquals(sig, JarResolverEntry.computeSignature(copy));
		assertTrue(loader.validate(jar.getPath(), sig));
		assertFalse(loader.validate(jar.getPath(), sig + 1));
		assertEquals(Arrays.asList(true, false, false),
				loader.validate(Arrays.asList(jar.getPath(), jar.getPath(), "gone.jar"), Arrays.asList(sig, sig + 1, sig)));
		try
		{
			loader.load(new File(served, "gone.jar").getPath(), tmp.newFile());
			fail();
		}
		catch (IOException e)
		{
		}
	}

	@Test
	public void missIsNotAskedAgain() throws Exception
	{
		File served = tmp.newFolder();
		int port = serve(served);
		JarCacheLoader loader = loader(port);
		assertNull(loader.resolve("pkg/late.txt"));

		File jar = write(new File(served, "late.jar"), "pkg/late.txt", "x");
		rescan();
		// This loader remembers the earlier miss and does not ask again, even though the server
		// now has the jar; a fresh loader finds it.
		assertNull(loader.resolve("pkg/late.txt"));
		assertEquals(jar.getPath(), loader(port).resolve("pkg/late.txt"));
	}

	@Test
	public void serverDownResolvesNothingAndKeepsEveryJar() throws Exception
	{
		JarCacheLoader loader = loader(freePort());
		assertNull(loader.resolve("pkg/a.txt"));
		// With no server, validate answers true so cached jars are kept, while load has nothing to
		// fetch from and throws IOException.
		assertTrue(loader.validate("a.jar", 1));
		assertEquals(Arrays.asList(true, true), loader.validate(Arrays.asList("a.jar", "b.jar"), Arrays.asList(1, 2)));
		try
		{
			loader.load("a.jar", tmp.newFile());
			fail();
		}
		catch (IOException e)
		{
		}
	}
}
