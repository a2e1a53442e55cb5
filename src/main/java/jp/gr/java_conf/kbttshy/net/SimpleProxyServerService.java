/*
 * Relays bytes between a client socket and a fixed host and port, and copies both directions into
 * an extra output stream as well. The opening-message hook opens the server connection and starts
 * a thread that copies server to client. in starts a second thread that copies client to server.
 * out waits for both threads and clears the running flag, so the run loop inherited from
 * ServerService makes exactly one pass. If the server connection fails, the flag is cleared first
 * and the loop never runs.
 */
package jp.gr.java_conf.kbttshy.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jp.gr.java_conf.kbttshy.io.NullOutputStream;
import jp.gr.java_conf.kbttshy.io.RelayThread;
import jp.ne.biglobe.www2s.dat.io.MultipleOutputStream;

/**
 * プロキシサーバ<br>
 * バイトストリームによるサービスの追加<b>
 * @see  ServerService
 */
public class SimpleProxyServerService extends ServerService {

    private boolean runningFlag  = true;
    private String inetAddress;           // リダイレクト先となるインターネットアドレス
    private int portNo;                   // リダイレクト先となるポート番号
    private OutputStream  addOutputStream;           // 追加の出力バイトストリーム
    private BufferedInputStream  serverInput;  // 接続先サーバーの入力バイトストリーム
    private BufferedOutputStream serverOutput; // 接続先サーバーの出力バイトストリーム
    private MultipleOutputStream clientInServerOut = new MultipleOutputStream(); // 出力を多重化
    private MultipleOutputStream serverInClientOut = new MultipleOutputStream(); // 出力を多重化
    private Thread threadA;                    // 転送スレッドA
    private Thread threadB;                    // 転送スレッドB
    
    public SimpleProxyServerService(Socket clientSocket, String inetAddress, int portNo) {
        this(clientSocket, inetAddress, portNo, new NullOutputStream());
    }

    public SimpleProxyServerService(Socket clientSocket, String inetAddress, int portNo,
                                    OutputStream changeOutputStream) {
        super(clientSocket);
        this.inetAddress = inetAddress;
        this.portNo = portNo;
        // A stream that is already buffered is used as it is; any other stream is wrapped, so both
        // relays write to it through a buffer.
        if ( changeOutputStream instanceof BufferedOutputStream)
            this.addOutputStream = changeOutputStream;
	    else
	    	this.addOutputStream = new BufferedOutputStream(changeOutputStream);
	}
    
    protected boolean sequrityCheckOk(Socket clientSocket) {
        return true;
    }

    protected void sendOpenningMessage(OutputStream clientOutput){
        try {
            Socket serverSocket = new Socket(inetAddress, portNo); // サーバに接続
            serverInput = new BufferedInputStream(serverSocket.getInputStream());    // 入力
            serverOutput = new BufferedOutputStream(serverSocket.getOutputStream()); // 出力
            serverInClientOut.addOutputStream(clientOutput);               // 転送１
            // The wrapper ignores close, so when a relay closes its outputs the shared extra
            // stream stays open for the other direction.
            serverInClientOut.addOutputStream(new FilterOutputStream(addOutputStream){ // 追加
                    public void close() throws IOException {} // 出力ストリームがclose()されても閉じない
                }
            );
            threadA = new RelayThread(serverInput, serverInClientOut);        //  転送開始
            threadA.start();
        } catch(IOException e) {
            System.err.println(e);
            // Clearing the flag here keeps run from calling in and out, which would use server
            // streams and threads that were never set.
            runningFlag = false;
        }
    }

    protected boolean isRunning(){
        return runningFlag;
    }

    protected void in(InputStream clientInput){
        clientInServerOut.addOutputStream(serverOutput);               // 転送２
        clientInServerOut.addOutputStream(new FilterOutputStream(addOutputStream){ // 追加
            public void close() throws IOException {} // 出力ストリームがclose()されても閉じない
            }
        );
        threadB = new RelayThread(clientInput, clientInServerOut);        //  転送開始
        threadB.start(); // スレッドスタート
    }

    protected void out(OutputStream clientOutput){
        try {
            threadA.join(); // スレッドの終了待ち合わせA
            threadB.join(); // スレッドの終了待ち合わせB
        } catch (InterruptedException e) {}
        // Both relays have ended by now, so the loop in run stops after this single pass.
        runningFlag = false;
    }
}
