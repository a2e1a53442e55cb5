/*
 * Copies an input stream to an output stream within the constructor, blocking until the input
 * reaches end of stream.
 */
package jp.gr.java_conf.kbttshy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Relay {
  // ストリームのリレー
  public Relay(InputStream in, OutputStream out) throws IOException {
    this(in, out, 1024);
  }

  public Relay(InputStream in, OutputStream out, int sisze) throws IOException {
    // リレー処理をコンストラクタ内で行う
    if (sisze <= 0)
      sisze = 1024;
    final int BUFFER_SIZE = 1024;
    byte[] b = new byte[BUFFER_SIZE];
    int byte_count;
    while ((byte_count = in.read(b)) >= 0) {
      out.write(b, 0, byte_count);
      // Flushing after every chunk passes data on as soon as it is read rather than holding it
      // until the end.
      out.flush();
    }
  }
}
