/*
 * Copies an input stream to an output stream inside the constructor, reading until end of stream.
 * It keeps every relayed byte in memory so the content can be replayed with writeTo or measured
 * with length.
 */
package jp.gr.java_conf.kbttshy.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BufferRelay {
  // ストリームのリレー
  // 一度に最大 BUFFER_SIZE バイト読み取り、リレーした内容をバッファにも保持する
  private ByteArrayOutputStream buffer;

  public BufferRelay(InputStream in, OutputStream out) throws IOException {
    this(in, out, 1024);
  }

  public BufferRelay(InputStream in, OutputStream out, int sisze)
      throws IOException {
    // リレー処理をコンストラクタ内で行う
    if (sisze <= 0)
      sisze = 1024;
    // sisze only sets the starting capacity of the in-memory copy; reads always go through a fixed
    // 1024-byte array.
    buffer = new ByteArrayOutputStream(sisze);

    final int BUFFER_SIZE = 1024;
    byte[] b = new byte[BUFFER_SIZE];
    int byte_count;
    while ((byte_count = in.read(b)) >= 0) {
      out.write(b, 0, byte_count);
      buffer.write(b, 0, byte_count);
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    buffer.writeTo(out);
  }

  public long length() {
    return buffer.size();
  }

}
