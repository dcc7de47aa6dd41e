/*
 * Callback JarCache uses to resolve which jar holds a file, fetch a jar into a local file while
 * returning its signature, and check stored signatures by position.
 */
package phosphate.jarcache;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface JarCacheLoader
{
	public void init();
	public String resolve(String filename);
	public int load(String name, File localfile) throws IOException;
	public boolean validate(String name, int signature);
	public List<Boolean> validate(List<String> names,List<Integer> sigs);
}
