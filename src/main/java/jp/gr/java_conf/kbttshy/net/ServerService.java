/*
 * Runs one client connection on its own thread through subclass hooks. run refuses the socket if
 * the security check fails, sends an opening message, then alternates in and out while isRunning
 * holds. At the end it closes the client output stream.
 */
package jp.gr.java_conf.kbttshy.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class ServerService extends Thread {

	private Socket clientSocket;

	protected abstract boolean sequrityCheckOk(Socket clientSocket);
	protected abstract void sendOpenningMessage(OutputStream clientOutput);	
	protected abstract boolean isRunning(); 
    protected abstract void in(InputStream clientInput) throws IOException; 
    protected abstract void out(OutputStream clientOutput) throws IOException;

    public ServerService(Socket clientSocket) {
	    this.clientSocket = clientSocket;
	  }
	  
	public void run() {
		// セキュリティチェック
		try {
			if ( sequrityCheckOk(clientSocket) == false )
				return;
			InputStream clientInput = clientSocket.getInputStream();
			OutputStream clientOutput = clientSocket.getOutputStream();
			sendOpenningMessage(clientOutput);
			while ( isRunning() ) {
				in(clientInput);
			    out(clientOutput);
			}
			// Closing
			clientOutput.close();
			
		} catch (Exception e) {
			// Any exception from a hook or from the socket ends the session after its stack trace
			// is printed.
			e.printStackTrace();
		}
	}
}
