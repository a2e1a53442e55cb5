/*
 * An input stream that always reports end of stream.
 */
package jp.gr.java_conf.kbttshy.io;

import java.io.InputStream;

public class NullInputStream extends InputStream {
    public int read() {
	return -1;
    }
}
