/*
 * Tests JarResolver, which indexes the jars in the directories added to it. resolve maps a
 * resource name to the entry of the jar that holds it. lookup finds an entry by full path or by
 * bare file name and carries the jar's signature. A resolver built with a period rescans its
 * directories, so added, rewritten and deleted jars, and a deleted directory, show up in later
 * lookups.
 */
package phosphate.jarcache;

import static org.junit.Assert.*;
import static phosphate.TestJars.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarResolverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void resolvesResourcesAndLooksUpJars() throws Exception
	{
		File dir = tmp.newFolder();
		File a = write(new File(dir, "a.jar"), "pkg/a.txt", "a", "top.txt", "t");
		write(new File(dir, "b.jar"), "pkg/b.txt", "b");
		new File(dir, "notes.txt").createNewFile();
		JarResolver resolver = new JarResolver();
		resolver.add(dir);

		assertEquals(a, resolver.resolve("pkg/a.txt").getFile());
		assertEquals(a, resolver.resolve("top.txt").getFile());
		assertEquals("b.jar", resolver.resolve("pkg/b.txt").getFile().getName());
		assertNull(resolver.resolve("pkg/none.txt"));
		// notes.txt is a plain file in the directory, not an entry of any jar, so it resolves to
		// nothing.
		assertNull(resolver.resolve("notes.txt"));

		// Lookup by full path and lookup by bare name must give the very same entry object.
		assertSame(resolver.lookup(a.getPath()), resolver.lookup("a.jar"));
		assertEquals(JarResolverEntry.computeSignature(a), resolver.lookup("a.jar").getSignature());
		assertNull(resolver.lookup("notes.txt"));
		File elsewhere = write(new File(tmp.getRoot(), "a.jar"), "pkg/a.txt", "a");
		// A jar with the same name outside the watched directory is not matched by its full path.
		assertNull(resolver.lookup(elsewhere.getPath()));

		resolver.remove(dir);
		assertNull(resolver.resolve("pkg/a.txt"));
		assertNull(resolver.lookup("a.jar"));
		resolver.add(dir);
		// clear also drops the entries of the directory that was just added again.
		resolver.clear();
		assertNull(resolver.resolve("pkg/b.txt"));
		resolver.close();
	}

	@Test
	public void rescanSeesJarsAddedReplacedAndRemoved() throws Exception
	{
		File dir = tmp.newFolder();
		File a = write(new File(dir, "a.jar"), "pkg/a.txt", "a");
		File b = write(new File(dir, "b.jar"), "pkg/b.txt", "b");
		// The argument 1 makes the resolver rescan every second, which rescan() waits out.
		JarResolver resolver = new JarResolver(1);
		resolver.add(dir);
		int sig = resolver.lookup("a.jar").getSignature();

		write(a, "pkg/a2.txt", "replaced");
		File c = write(new File(dir, "c.jar"), "pkg/c.txt", "c");
		assertTrue(b.delete());
		rescan();

		assertNull(resolver.resolve("pkg/a.txt"));
		assertEquals(a, resolver.resolve("pkg/a2.txt").getFile());
		// Rewriting a.jar changes its signature and drops its old entry pkg/a.txt.
		assertNotEquals(sig, resolver.lookup("a.jar").getSignature());
		assertEquals(c, resolver.resolve("pkg/c.txt").getFile());
		assertNull(resolver.resolve("pkg/b.txt"));
		assertNull(resolver.lookup("b.jar"));

		// a watched directory that is deleted drops its jars, and the other ones are still rescanned
		File other = tmp.newFolder();
		resolver.add(other);
		for (File f : dir.listFiles())
			assertTrue(f.delete());
		assertTrue(dir.delete());
		rescan();
		File d = write(new File(other, "d.jar"), "pkg/d.txt", "d");
		rescan();
		// c.jar was in the deleted directory; d.jar resolving shows that rescans went on after
		// that directory vanished.
		assertNull(resolver.lookup("c.jar"));
		assertEquals(d, resolver.resolve("pkg/d.txt").getFile());
		resolver.close();
	}
}
