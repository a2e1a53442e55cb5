/*
 * An output stream that silently discards every byte written.
 */
package jp.gr.java_conf.kbttshy.io;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
    public final void write(int b) {
        return;
    }
}
