/*
 * Handles one client exchange for the proxy: in() parses a Request from the client stream, and
 * out() logs its request line, builds a Response, lets it fetch with netConnect and writes it to
 * the client. out() relies on in() having set request first, and clears runningFlag so isRunning
 * reports false after one exchange.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.ServerService;

public class HTTPProxyServerService extends ServerService {
	
	private Properties prop;
	private boolean userSessionFlag;
	private boolean runningFlag = true;
	private Request request;
	
	public HTTPProxyServerService(Socket socket, boolean userSessionFlag) {
		super(socket);
		this.userSessionFlag = userSessionFlag;
		prop = PersonalProxyServerDaemon.prop;
	}
	/**
	 * With addressCheckMode "true", only the single address in allPowerAddress is accepted; any
	 * other address is logged and refused.
	 */
	protected boolean sequrityCheckOk(Socket socket) {
		if (prop.getProperty("addressCheckMode").equals("true")
			&& !prop.getProperty("allPowerAddress").equals(
				socket.getInetAddress().getHostAddress())
		){
			System.err.println(
				"SecurityCheck error: Remote Address = "
					+ socket.getInetAddress().getHostAddress());
			return false;
		}
		return true;
	}
	protected void sendOpenningMessage(OutputStream outputStream) {}
	protected boolean isRunning() {
		return runningFlag;
	}
	protected void in(InputStream inputStream) throws IOException {
		request = new Request(prop, inputStream, userSessionFlag);
	}
	protected void out(OutputStream outputStream) {
		String requestLine = request.getRequestLine();
		System.err.println(requestLine);
		try {
			Response response = new Response(prop, request);
			response.netConnect();
			response.out(outputStream);
		} catch (Exception e) {
			System.err.println("Error:" + requestLine);
			e.printStackTrace();
		}
		runningFlag = false;
	}
}
