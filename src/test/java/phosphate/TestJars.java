package phosphate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import phosphate.jarcache.JarResolverServletLoader;
import stubs.JarResolverServer;

/** Test helpers: jars written on the spot, and the server stand-in from stubs/ serving them. */
public final class TestJars
{
	/** Starts the server stand-in on a free port over dir, rescanning it every second; returns its port. */
	public static int serve(File dir, String... extra) throws Exception
	{
		int port = freePort();
		String[] args = {"" + port, "jarresolver", dir.getPath(), "1"};
		String[] all = new String[args.length + extra.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(extra, 0, all, args.length, extra.length);
		JarResolverServer.main(all);
		return port;
	}

	/** A port on which nothing listens. */
	public static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** A servlet loader for the stand-in on port, ready as DefaultLoader leaves it. */
	public static JarResolverServletLoader loader(int port)
	{
		JarResolverServletLoader loader = new JarResolverServletLoader("http://127.0.0.1:" + port + "/jarresolver");
		loader.init();
		return loader;
	}

	/** Writes jar with the given entry name and text pairs. */
	public static File write(File jar, String... entries) throws IOException
	{
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			for (int i = 0; i < entries.length; i += 2)
			{
				out.putNextEntry(new JarEntry(entries[i]));
				out.write(entries[i + 1].getBytes());
			}
		}
		return jar;
	}

	/** Waits for the stand-in's one-second rescan. */
	public static void rescan() throws InterruptedException
	{
		Thread.sleep(2500);
	}

	public static String read(InputStream in) throws IOException
	{
		try (in)
		{
			return new String(in.readAllBytes());
		}
	}
}
