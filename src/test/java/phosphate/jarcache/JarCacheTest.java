package phosphate.jarcache;

import static org.junit.Assert.*;
import static phosphate.TestJars.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarCacheTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void restartKeepsValidJarsAndFetchesChangedOnesAgain() throws Exception
	{
		File served = tmp.newFolder();
		File jar = write(new File(served, "a.jar"), "pkg/a.txt", "one");
		int port = serve(served);
		String cacheDir = tmp.newFolder().getPath();
		File first = new File(cacheDir, "1");

		JarCache cache = new JarCache(cacheDir, loader(port));
		assertEquals("one", read(cache.getEntry("pkg/a.txt").getInputStream()));
		assertEquals(first, cache.getCachedFile(jar.getPath()));

		// the server still holds the same jar: it is kept and nothing is fetched
		cache = new JarCache(cacheDir, loader(port));
		assertEquals(first, cache.getCachedFile(jar.getPath()));
		assertFalse(new File(cacheDir, "2").exists());

		write(jar, "pkg/a.txt", "two, changed");
		rescan();
		cache = new JarCache(cacheDir, loader(port));
		assertFalse(first.exists());
		assertEquals("two, changed", read(cache.getEntry("pkg/a.txt").getInputStream()));
		assertEquals(new File(cacheDir, "2"), cache.getCachedFile(jar.getPath()));
	}

	@Test
	public void cachedJarsServeResourcesWithoutTheServer() throws Exception
	{
		File served = tmp.newFolder();
		File jar = write(new File(served, "a.jar"), "pkg/a.txt", "one", "top.txt", "root");
		String cacheDir = tmp.newFolder().getPath();
		assertTrue(new JarCache(cacheDir, loader(serve(served))).loadJar(jar.getPath()));

		JarCache cache = new JarCache(cacheDir, loader(freePort()));
		assertEquals("one", read(cache.getEntry("pkg/a.txt").getInputStream()));
		assertEquals("root", read(cache.getEntry("top.txt").getInputStream()));
		assertNull(cache.getEntry("pkg/none.txt"));
		assertNull(cache.getCachedFile(new File(served, "none.jar").getPath()));
	}

	@Test
	public void corruptIndexIsFlushed() throws Exception
	{
		File dir = tmp.newFolder();
		java.nio.file.Files.write(new File(dir, "cache.idx").toPath(), new byte[] {0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9});
		write(new File(dir, "5"), "pkg/a.txt", "stale");
		JarCache cache = new JarCache(dir.getPath(), loader(freePort()));
		assertNull(cache.getEntry("pkg/a.txt"));
		assertArrayEquals(new String[] {"cache.idx"}, dir.list());
	}
}
