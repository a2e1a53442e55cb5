/*
 * Wraps an input stream so that everything read through it is also recorded, either in memory or
 * in a given file. After reset, that recording can be read again from the start. Before reset,
 * reads pass through to the wrapped stream. After reset, reads, available and close all use a
 * stream over the recorded bytes. Only bytes that were actually read are replayed.
 */
package jp.gr.java_conf.kbttshy.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WithBufferInputStream extends FilterInputStream {
  private OutputStream bufferOutputStream;
  private InputStream bufferInputStream;
  private File bufferFile;
  /**
   * -1 means reset has not yet captured the file length.
   */
  private long bufferFileSize = -1;

  public WithBufferInputStream(InputStream in) throws IOException {
    // メモリバッファを使用
    super(in);
    bufferOutputStream = new ByteArrayOutputStream(1024);
  }

  public WithBufferInputStream(InputStream in, File bufferFile)
      throws IOException {
    // ファイルバッファを使用
    super(in);
    this.bufferFile = bufferFile;
    bufferOutputStream = new FileOutputStream(bufferFile);
  }

  public int read() throws IOException {
    int data;
    if (bufferInputStream == null) {
      data = in.read();
      if (data != -1)
        bufferOutputStream.write(data);
    } else {
      data = bufferInputStream.read();
    }
    return data;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int byte_count;
    if (bufferInputStream == null) {
      byte_count = in.read(b, off, len);
      if (byte_count != -1)
        bufferOutputStream.write(b, off, byte_count);
    } else {
      byte_count = bufferInputStream.read(b, off, len);
    }
    return byte_count;
  }

  /**
   * After this, the wrapped stream is no longer read. A second reset starts the replay over from
   * the same recorded bytes.
   */
  public void reset() throws IOException {
    // InputStreamを初期位置に戻す
    bufferOutputStream.close();
    if (bufferInputStream != null)
      bufferInputStream.close();
    if (bufferOutputStream instanceof ByteArrayOutputStream) {
      bufferInputStream = new ByteArrayInputStream(
          ((ByteArrayOutputStream) bufferOutputStream).toByteArray());
    } else {
      bufferInputStream = new FileInputStream(bufferFile);
      bufferFileSize = bufferFile.length();
    }
  }

  public long size() {
    // The memory buffer reports the bytes recorded so far. The file buffer reports the file's
    // current length until reset fixes it.
    if (bufferOutputStream instanceof ByteArrayOutputStream) {
      return ((ByteArrayOutputStream) bufferOutputStream).size();
    } else { // bufferFile
      if (bufferFileSize == -1) {
        return bufferFile.length();
      } else {
        return bufferFileSize;
      }
    }
  }

  /**
   * Before reset this closes the wrapped stream and the buffer; after reset it closes only the
   * replay stream.
   */
  public void close() throws IOException {
    if (bufferInputStream == null) {
      super.close();
      bufferOutputStream.close();
    } else {
      bufferInputStream.close();
    }
  }

  public int available() throws IOException {
    if (bufferInputStream == null) {
      return in.available();
    } else {
      return bufferInputStream.available();
    }
  }
}
