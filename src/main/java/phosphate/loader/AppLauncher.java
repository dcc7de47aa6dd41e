package phosphate.loader;

public interface AppLauncher {
	/* Switch into the application.
	 * 
	 * @param appLoader: AppLoader object. Use this to access the loader's context
	 * and control the loading of files and classes.
	 * 
	 * @param loaderAddrProtocol: protocol part of loader to phone communication address
	 * 
	 * @param loaderAddr: address of loader to phone communication 
	 * 					
	 * @param loaderApiPort: port number on the phone the loader can use and access external resources with
	 */
	public void appLauncherEntry(	AppLoader       appLoader, 
									String          loaderAddrProtocol, 
									String          loaderAddr, 
									String          loaderApiPort);
}
