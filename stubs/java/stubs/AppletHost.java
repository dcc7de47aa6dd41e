/*
 * Stand-in for the browser plug-in that hosts DefaultLoader as an applet (none can be had here).
 * It does the host's part and no more: it gives a DefaultLoader an AppletStub whose parameters
 * are the key=value command-line arguments, then calls init(). An applet needs a display.
 *
 * Usage: AppletHost key=value ...
 */
package stubs;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import phosphate.loader.DefaultLoader;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub
{
	private final Map<String,String> params = new HashMap<String,String>();

	public static void main(String[] args)
	{
		AppletHost host = new AppletHost();
		for (String arg : args)
		{
			String[] kv = arg.split("=", 2);
			host.params.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		DefaultLoader applet = new DefaultLoader();
		applet.setStub(host);
		applet.init();
	}

	public String getParameter(String name)
	{
		return params.get(name);
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return null;
	}

	public URL getCodeBase()
	{
		return null;
	}

	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int width, int height)
	{
	}
}
