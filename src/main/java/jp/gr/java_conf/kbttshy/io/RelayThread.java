/*
 * Runs a Relay on its own thread and then closes the output, so the receiving side sees end of
 * stream; the input stream is left open.
 */
package jp.gr.java_conf.kbttshy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RelayThread extends Thread{
  private InputStream  inputStream;
  private OutputStream outputStream;
  public RelayThread(InputStream inputStream, OutputStream outputStream){
    this.inputStream  = inputStream;
    this.outputStream = outputStream;
  }
  public void run(){
    try{
      new Relay(inputStream, outputStream);
      outputStream.close();
    } catch (IOException e){
      e.printStackTrace();
    }
  }
}
