/*
 * Carries the server reply text that FTPConnection rejects as a failure.
 */
package JP.ac.calneria.shugo.net;

public class FTPException extends Exception {
	/**
	 * @param	s メッセージ
	 **/
	public FTPException(String s) {
		super(s);
	}

	public FTPException() {
		super();
	}
}
