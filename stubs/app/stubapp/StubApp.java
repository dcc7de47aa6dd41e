/*
 * Stand-in for the application that the loader starts (the real one can't be had here). It is
 * built into target/served/stubapp.jar, off the loader's classpath, so the loader fetches it
 * through the jar cache and its own class loader.
 */
package stubapp;

import java.io.InputStream;

import phosphate.loader.AppLauncher;
import phosphate.loader.AppLoader;

public class StubApp implements AppLauncher
{
	public void appLauncherEntry(AppLoader appLoader, String loaderAddrProtocol, String loaderAddr, String loaderApiPort)
	{
		System.out.println("protocol=" + loaderAddrProtocol + " address=" + loaderAddr + " apiPort=" + loaderApiPort);
		System.out.println("cfgInfo=" + appLoader.getCfgInfo());
		System.out.println("applet=" + appLoader.getVar("applet"));
		System.out.println("bundle=" + appLoader.getResBundle().getLocaleString("loader.Please_wait_id"));
		try (InputStream is = getClass().getResourceAsStream("hello.txt"))
		{
			System.out.println("resource=" + new String(is.readAllBytes()).trim());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		appLoader.closeSplashWindow();
	}
}
