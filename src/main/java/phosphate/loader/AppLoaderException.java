/*
 * Checked exception for loader setup failures; the constructor taking a message and a cause also
 * prints both.
 */
package phosphate.loader;

public class AppLoaderException extends java.lang.Exception {

	private static final long serialVersionUID = 8711238861951965175L;

	public AppLoaderException(){
	}
	
	public AppLoaderException(String msg){
		super(msg);
	}
	
	public AppLoaderException(String msg, Throwable throwable){
		super(msg, throwable);
		System.out.println(msg);
		throwable.printStackTrace();
	}
}
