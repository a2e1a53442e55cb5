/*
 * Stand-in for the outside MultipleOutputStream, which no registry serves: a small working
 * replacement with only what SimpleProxyServerService calls. Every write, flush and close goes to
 * each added stream in turn.
 */
package jp.ne.biglobe.www2s.dat.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class MultipleOutputStream extends OutputStream {
	private Vector outputStreams = new Vector();

	public MultipleOutputStream() {
	}

	public void addOutputStream(OutputStream out) {
		outputStreams.addElement(out);
	}

	public void write(int b) throws IOException {
		for (int i = 0; i < outputStreams.size(); i++) ((OutputStream) outputStreams.elementAt(i)).write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < outputStreams.size(); i++) ((OutputStream) outputStreams.elementAt(i)).write(b, off, len);
	}

	public void flush() throws IOException {
		for (int i = 0; i < outputStreams.size(); i++) ((OutputStream) outputStreams.elementAt(i)).flush();
	}

	public void close() throws IOException {
		for (int i = 0; i < outputStreams.size(); i++) ((OutputStream) outputStreams.elementAt(i)).close();
	}
}
