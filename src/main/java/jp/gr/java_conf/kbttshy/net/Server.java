/*
 * Accepts TCP connections on portNo in an endless loop on its own thread and passes each socket to
 * service. The next accept waits for service to return, so connections are handled one at a time
 * unless service hands the socket off.
 */
package jp.gr.java_conf.kbttshy.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class Server extends Thread{
  private int portNo;
  public Server(int portNo){
    this.portNo = portNo;
  }
  protected abstract void service(Socket socket);

  public void run(){
    try{
      ServerSocket server = new ServerSocket(portNo);
      while(true){
        Socket socket = server.accept();
        service(socket);
      }
    }catch(IOException ex){ System.err.println(ex); }
  }
}
