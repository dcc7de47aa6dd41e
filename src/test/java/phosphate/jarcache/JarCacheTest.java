package phosphate.jarcache;

import static org.junit.Assert.*;
import static phosphate.TestJars.*;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CyclicBarrier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import phosphate.tools.ant.JarCacheTask;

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
		// Without the wait, the server would still report the old signature and the new cache
		// would keep file 1.
		rescan();
		cache = new JarCache(cacheDir, loader(port));
		// Constructing the cache alone already removed the stale copy, before any entry was read.
		assertFalse(first.exists());
		assertEquals("two, changed", read(cache.getEntry("pkg/a.txt").getInputStream()));
		// The refetched jar takes the next number, 2, rather than reusing 1.
		assertEquals(new File(cacheDir, "2"), cache.getCachedFile(jar.getPath()));
	}

	@Test
	public void cachedJarsServeResourcesWithoutTheServer() throws Exception
	{
		File served = tmp.newFolder();
		File jar = write(new File(served, "a.jar"), "pkg/a.txt", "one", "top.txt", "root");
		String cacheDir = tmp.newFolder().getPath();
		assertTrue(new JarCache(cacheDir, loader(serve(served))).loadJar(jar.getPath()));

		// Nothing listens on freePort, so every answer below must come from the cache directory
		// alone.
		JarCache cache = new JarCache(cacheDir, loader(freePort()));
		assertEquals("one", read(cache.getEntry("pkg/a.txt").getInputStream()));
		assertEquals("root", read(cache.getEntry("top.txt").getInputStream()));
		// A missing entry and a jar that was never cached both give null rather than an exception.
		assertNull(cache.getEntry("pkg/none.txt"));
		assertNull(cache.getCachedFile(new File(served, "none.jar").getPath()));
	}

	@Test
	public void jarsLoadedAtOnceAllStayIndexed() throws Exception
	{
		File served = tmp.newFolder();
		String cacheDir = tmp.newFolder().getPath();
		Thread[] threads = new Thread[16];
		CyclicBarrier together = new CyclicBarrier(threads.length);
		// The loader copies jars in-process through InternalJarLoader and holds each load at a
		// 16-party barrier, so the threads' loads return together and the cache records them
		// concurrently.
		JarCache cache = new JarCache(cacheDir, new JarCacheTask().new InternalJarLoader()
		{
			public int load(String srcPath, File dstFile) throws IOException
			{
				int signature = super.load(srcPath, dstFile);
				try
				{
					together.await();
				}
				catch (Exception e)
				{
				}
				return signature;
			}
		});
		// each thread loads eight jars, so eight rounds of saves come at once
		String[] jars = new String[8 * threads.length];
		for (int i = 0; i < jars.length; i++)
			jars[i] = write(new File(served, i + ".jar"), "pkg/" + i + ".txt", "jar " + i).getPath();
		for (int t = 0; t < threads.length; t++)
		{
			int first = t;
			threads[t] = new Thread(() -> {
				// Thread t loads jars t, t+16, t+32 and so on: eight jars each, 128 in all, none
				// shared between threads.
				for (int i = first; i < jars.length; i += threads.length)
					cache.loadJar(jars[i]);
			});
			threads[t].start();
		}
		for (Thread t : threads)
			t.join();

		// A fresh cache with the server down can serve an entry only if cache.idx recorded its
		// jar, so a record lost to the concurrent loads fails here.
		JarCache restarted = new JarCache(cacheDir, loader(freePort()));
		for (int i = 0; i < jars.length; i++)
			assertEquals("jar " + i, read(restarted.getEntry("pkg/" + i + ".txt").getInputStream()));
	}

	@Test
	public void corruptIndexIsFlushed() throws Exception
	{
		File dir = tmp.newFolder();
		// An index file the cache cannot accept, written beside a jar file named 5.
		java.nio.file.Files.write(new File(dir, "cache.idx").toPath(), new byte[] {0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9});
		write(new File(dir, "5"), "pkg/a.txt", "stale");
		JarCache cache = new JarCache(dir.getPath(), loader(freePort()));
		assertNull(cache.getEntry("pkg/a.txt"));
		// The jar file 5 is gone, leaving only cache.idx in the directory.
		assertArrayEquals(new String[] {"cache.idx"}, dir.list());
	}
}
