package net.zalteno.protocol.apploader;

import static org.junit.Assert.*;
import static phosphate.TestJars.*;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import phosphate.jarcache.JarCache;

public class HandlerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsResourcesOfCachedJarsByUrl() throws Exception
	{
		File served = tmp.newFolder();
		write(new File(served, "a.jar"), "pkg/a.txt", "hello", "pkg/my file.txt", "spaced");
		Handler handler = new Handler(new JarCache(tmp.newFolder().getPath(), loader(serve(served))));

		assertEquals("hello", read(new URL(null, "apploader:/pkg/a.txt", handler).openStream()));
		// The %20 must be decoded to a space to match the entry name pkg/my file.txt.
		assertEquals("spaced", read(new URL(null, "apploader:/pkg/my%20file.txt", handler).openStream()));
		try
		{
			// No served jar holds this entry, so reaching fail() would mean the handler gave a
			// stream anyway.
			new URL(null, "apploader:/pkg/none.txt", handler).openStream();
			fail();
		}
		catch (IOException e)
		{
		}
	}
}
