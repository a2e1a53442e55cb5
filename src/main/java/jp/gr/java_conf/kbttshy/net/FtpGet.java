/*
 * Downloads an FTP URL on its own thread and streams the data through a pipe. The constructor
 * joins a PipedInputStream to a buffered PipedOutputStream. run logs in as anonymous with passwd
 * as the password, then writes either a directory listing or the file's bytes into the pipe.
 * getInputStream hands out the reading end. Start the thread and read on another one, since a
 * piped reader and writer expect separate threads.
 */
package jp.gr.java_conf.kbttshy.net;

import JP.ac.calneria.shugo.net.ByteArrayCallback;
import JP.ac.calneria.shugo.net.FTPConnection;
import JP.ac.calneria.shugo.net.StringCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;

public class FtpGet extends Thread {
  public final static int BLOCK_SIZE = 4096;

  private URL url;
  private FTPConnection connection;
  private String passwd;
  private PipedInputStream in;
  private OutputStream out;

  public FtpGet(URL url, String passwd) {
    this.url = url;
    this.passwd = passwd;
    try {
      in = new PipedInputStream();
      out = new BufferedOutputStream(new PipedOutputStream(in));
    } catch (IOException e) {
    }
  }

  public FtpGet(URL url) {
    this(url, "");
  }

  public InputStream getInputStream() {
    return new BufferedInputStream(in);
  }

  public void run() {
    try {
      connection = new FTPConnection(url.getHost(), url.getPort() == -1 ? 21 : url.getPort());
      connection.setLogOutputStream(System.err);
      connection.login("anonymous", passwd);
      connection.setPassive(true);

      String path = url.getFile();
      // A path ending in '/' is listed; each listing line is written with CRLF, in the platform
      // default charset.
      if (path.endsWith("/")) {
        connection.list(path, new StringCallback() {
          public void call(String line) {
            try {
              out.write((line + "\r\n").getBytes());
            } catch (IOException e) {
            }
          }
        });
      } else {
        // 常にバイナリモードで取得する
        final String cmd = new StringBuffer("RETR ").append(path).toString();

        connection.retrieveBinary(cmd, BLOCK_SIZE, new ByteArrayCallback() {
          public void call(byte[] block) {
            try {
              out.write(block);
            } catch (IOException e) {
            }
          }
        });
      }
      // Closing flushes the buffered bytes into the pipe and lets the reader see end of stream.
      out.close();
      connection.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
