/*
 * Returns the internal array of a ByteArrayOutputStream without copying it; the array can be
 * longer than size().
 */
package jp.gr.java_conf.kbttshy.io;

import java.io.ByteArrayOutputStream;

class SpecialByteArrayOutputStream extends ByteArrayOutputStream {
  SpecialByteArrayOutputStream(int size) {
    super(size);
  }

  byte[] getBuffer() {
    return (buf);
  }
}
