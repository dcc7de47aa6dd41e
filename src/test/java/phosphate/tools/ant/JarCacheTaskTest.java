/*
 * Tests the Ant task JarCacheTask: it copies the jars of its filesets into destdir as numbered
 * files, writes cache.idx, and fails with a BuildException when destdir is not set.
 */
package phosphate.tools.ant;

import static org.junit.Assert.*;
import static phosphate.TestJars.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import phosphate.jarcache.JarResolverEntry;

public class JarCacheTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fillsDestdirWithCopiesOfTheJars() throws Exception
	{
		File src = tmp.newFolder();
		File jar = write(new File(src, "a.jar"), "pkg/a.txt", "one");
		new File(src, "notes.txt").createNewFile();
		File dest = new File(tmp.getRoot(), "cache");
		JarCacheTask task = task();
		FileSet fs = new FileSet();
		fs.setDir(src);
		task.addFileset(fs);
		task.setDestdir(dest.getPath());
		task.execute();

		int sig = JarResolverEntry.computeSignature(jar);
		// The copy kept in file 1 must carry the same signature as the source jar.
		assertEquals(sig, JarResolverEntry.computeSignature(new File(dest, "1")));
		// The index is read back as an int 1, the jar's signature as an int, its length as a long
		// and its absolute path as UTF, in a file 256 bytes long.
		try (RandomAccessFile idx = new RandomAccessFile(new File(dest, "cache.idx"), "r"))
		{
			assertEquals(256, idx.length());
			assertEquals(1, idx.readInt());
			assertEquals(sig, idx.readInt());
			assertEquals(jar.length(), idx.readLong());
			assertEquals(jar.getAbsolutePath(), idx.readUTF());
		}
	}

	@Test
	public void failsWithoutDestdir()
	{
		try
		{
			task().execute();
			fail();
		}
		catch (BuildException e)
		{
			assertEquals("destdir not specified", e.getMessage());
		}
	}

	private JarCacheTask task()
	{
		Project project = new Project();
		// The project is initialized before the task is attached to it, ahead of execute.
		project.init();
		JarCacheTask task = new JarCacheTask();
		task.setProject(project);
		return task;
	}
}
