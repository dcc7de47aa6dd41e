/*
 * Callback that receives a status message and a percent-style progress value.
 */
package phosphate.loader;

public interface AppLoaderProgress {
	public void onProgressChange(String msg, int val);
}
