/*
 * Speaks FTP over one control socket: each command is written with CRLF, then one reply is read,
 * including multi-line replies, and its first digit decides whether FTPException is thrown. Data
 * transfers open a second socket. Either a local listener is announced with PORT, or the port from
 * a PASV reply is connected to. Bytes or lines are then streamed to callbacks or from an input
 * source. The control socket doubles as the lock, so one thread's command and its reply are never
 * interleaved with another's. After every transfer the data socket is closed and only then is the
 * closing reply read, and an optional log stream receives commands and reply lines.
 */
package JP.ac.calneria.shugo.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

//
// 現状ではレスポンスコードを無視している．将来の改良に期待
//

public class FTPConnection {

    /** getLocalAddressにバグのあるVM */
    public static boolean socketGetLocalAddressHasBug = false;
    static {
        // Set once at class load: true only when os.arch is exactly "x86" and os.name does not
        // start with "Win"; getLocalAddress then reads the address bytes in reverse.
        if (System.getProperty("os.arch").equals("x86")
                && !System.getProperty("os.name").startsWith("Win")) {
            socketGetLocalAddressHasBug = true;
        }
    }

    /** CR LF */
    protected static final byte[] CRLF = { '\r', '\n' };
    /** line separator */
    protected static final String lineSeparator = System.getProperty("line.separator");
    /** line separator byte array */
    protected static final byte[] lineSeparatorByteArray = lineSeparator.getBytes();

    /** sockets for conversation */
    protected Socket socket;
    /**
     * Replies are read from here only inside getLines, which holds the socket lock.
     */
    protected BufferedReader sockIn;
    /**
     * Every writer appends CRLF after the command text.
     */
    protected OutputStream sockOut;
    /**
     * Chooses PASV (true) or PORT (false) each time transferCommand or resumeTransfer opens a data
     * connection.
     */
    protected boolean passive = false;

    /** debugging output */
    private OutputStream logOut = new OutputStream() {
        // Default sink discards every byte, so logging does nothing until setLogOutputStream
        // replaces it.
        public void write(int b) {
        }
    };

    //{{{ コンストラクタ

    /**
     * コンストラクタ
     * @param hostname ホスト名
     * @param portNo ポート番号
     */
    public FTPConnection(String hostname, int portNo) throws FTPException, UnknownHostException, IOException {
        socket = new Socket(hostname,portNo);
        // Replies are decoded with the platform default charset.
        sockIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // The greeting must be consumed before any command; checkResponse throws FTPException
        // unless it starts with '2'.
        sockOut = socket.getOutputStream();
        // サーバへのホスト接続サービス
        try {
            checkResponse();
        } catch (FTPException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * コンストラクタ
     * @param	hostname ホスト名
     */
    public FTPConnection(String hostname) throws FTPException, UnknownHostException, IOException {
        // Port 21 is used when none is given.
        this(hostname,21);
    }


    /**
     * コンストラクタ
     * @param hostname ホスト名
     * @param user ユーザ名
     * @param password パスワード
     */
    public FTPConnection(String hostname, String user, String password) throws FTPException, UnknownHostException, IOException {
        // Login runs only after the greeting succeeded; see login for the USER/PASS sequence.
        this(hostname);
        login(user, password);
    }

    /**
     * コンストラクタ
     * @param addr ホストのアドレス
     * @param portNo ポート番号
     */
    public FTPConnection(InetAddress addr, int portNo) throws FTPException, IOException {
        // Same setup as the hostname constructor, but connects to an address already resolved.
        socket = new Socket(addr,portNo);
        sockIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        sockOut = socket.getOutputStream();
        // サーバへのホスト接続サービス
        try {
            checkResponse();
        } catch (FTPException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * コンストラクタ
     * @param	addr ホストのアドレス
     */
    public FTPConnection(InetAddress addr) throws FTPException, IOException {
        this(addr,21);
    }


    /**
     * コンストラクタ
     * @param addr ホストのアドレス
     * @param user ユーザ名
     * @param password パスワード
     */
    public FTPConnection(InetAddress addr, String user, String password) throws FTPException, IOException {
        this(addr);
        login(user, password);
    }

    //}}}

    /**
     * ソケットのローカル名取得
     */
    protected String getLocalAddress(Socket socket) {
        InetAddress localAddr = socket.getLocalAddress();
        if (socketGetLocalAddressHasBug) {
          // アドレスのバイト順が逆に返るため，末尾から並べる
          byte addrN[] = localAddr.getAddress();
        StringBuffer localAddrPort = new StringBuffer();
        // Walks from the last byte to the first, so the array {5,0,168,-64} comes out as
        // "192,168,0,5".
        for (int i=addrN.length-1; i>=0; --i) {
          int nr = addrN[i];
          // Java bytes are signed, so octets above 127 arrive negative; adding 256 restores
          // 0..255, e.g. -64 becomes 192.
          if (nr < 0) {
            nr += 256;
          }
          // A comma goes before every octet except the first one emitted, which is the array's
          // last.
          if (i != addrN.length-1) {
            localAddrPort.append(',');
          }
          localAddrPort.append(String.valueOf(nr));
        }
        return new String(localAddrPort);
      } else {
        // Dotted text from getHostAddress with each dot turned into a comma.
        return localAddr.getHostAddress().replace('.',',');
      }
    }

    /**
     * passive mode の設定
     * @param passive
     */
    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    /**
     * passive mode かを判定
     * @return passive mode なら true
     */
    public boolean isPassive() {
        return passive;
    }

    /**
     * ログ出力用 OutputStream の設定
     * @param out OutputStream
     */
    public void setLogOutputStream(OutputStream out) {
        logOut = out;
    }

    /**
     * 接続を閉じる
     */
    public void close() throws IOException {
        // Waits for any command holding the lock to finish before closing.
        synchronized (socket) {
            socket.close();
        }
    }

    /**
     * 複数行のレスポンスを文字列で返します（末尾は行区切り文字）．
     * @return FTPからの返答を表す文字列
     * @exception IOException
     */
    protected String getLines() throws IOException {
        // Reads one full reply. A fourth character '-' opens a multi-line reply, e.g.
        // "220-Welcome"; lines are then read until one starts with the same three-digit code
        // followed by something other than '-', such as "220 Ready".
        StringBuffer buf;
        synchronized (socket) {
            String line = sockIn.readLine();
            // null means the server closed the control connection.
            if (line == null)
                throw new IOException("connection closed");
            // Only the first line reaches the log; continuation lines are not written there.
            logOut.write(line.getBytes());
            logOut.write(lineSeparatorByteArray);
            buf = new StringBuffer(line);
            // Length must exceed 3 before charAt(3); a bare "200" is a complete single-line reply.
            if (line.length() > 3 && line.charAt(3) == '-') {
                String prefix = line.substring(0, 3);
                for (;;) {
                    line = sockIn.readLine();
                    if (line == null)
                        throw new IOException("connection closed");
                    // Lines are joined with the platform separator, not CRLF.
                    buf.append(lineSeparator).append(line);
                    // A line with a different code, or one too short, counts as text inside the
                    // reply and the loop goes on.
                    if (line.length() > 3 && line.substring(0, 3).equals(prefix) && line.charAt(3) != '-') {
                        break;
                    }
                }
            }
            // The returned text always ends with one separator, even for a single line.
            buf.append(lineSeparator);
        }
        return new String(buf);
    }

    /**
     * FTPからの返答を返します．
     * @return FTPからの返答を表す文字列
     * @exception IOException
     */
    protected String getResponse() throws FTPException, IOException {
        String line = getLines();
        // Codes 1 (preliminary), 2 (completed) and 3 (more input needed) are returned; anything
        // else, such as 4xx or 5xx, becomes FTPException carrying the whole reply.
        char ans = line.charAt(0);
        if (ans != '1' && ans != '2' && ans != '3')
            throw new FTPException(line);
        else
            return line;
    }

    /**
     * FTPの返答を確認します．
     * @exception IOException
     * Exception を投げるので，返答値は無視しています．
     */
    protected void checkResponse() throws FTPException, IOException {
        String line = getLines();
        // Stricter than getResponse: only 2xx passes, so a 3xx such as a password prompt throws.
        if (line.charAt(0) != '2') {
            throw new FTPException(line);
        }
    }

    /**
     * FTPへコマンドを送って，FTPからの返答を返します．
     * @param command FTPへ送るコマンド
     * @return FTPからの返答を表す文字列
     * @exception IOException
     */
    public String sendCommand(String command) throws FTPException, IOException {
        // Write and reply read happen under one lock so concurrent callers can't take each other's
        // replies; getLines takes the same lock again, which Java allows because locks are
        // reentrant.
        synchronized (socket) {
            // Command text is encoded with the platform default charset.
            sockOut.write(command.getBytes());
            sockOut.write(CRLF);
            logOut.write(command.getBytes());
            logOut.write(lineSeparatorByteArray);
            return getResponse();
        }
    }

    /**
     * FTPへコマンドを送って，FTPの返答を確認します．（返答は無視します）
     * @param command FTPへ送るコマンド
     * @exception IOException
     */
    public void voidCommand(String command) throws FTPException, IOException {
        synchronized (socket) {
            sockOut.write(command.getBytes());
            sockOut.write(CRLF);
            logOut.write(command.getBytes());
            logOut.write(lineSeparatorByteArray);
            // Any non-2xx reply throws, so callers that expect 1xx or 3xx use sendCommand instead.
            checkResponse();
        }
    }

    /**
     * PORTコマンドをホストへ送ります．
     * @param ip IPアドレス
     * @param port データ転送用ポート
     * @exception FtpException, IOException
     */
    protected void sendPort(String ip, int port) throws FTPException, IOException {
        // Builds "PORT h1,h2,h3,h4,p1,p2"; the port splits into high and low bytes, e.g. 50000
        // gives 195 and 80, since 195*256+80 = 50000.
        StringBuffer portcmd = new StringBuffer("PORT ");

        Vector elements;

        elements = new Vector();

        elements.addElement(ip);
        elements.addElement(String.valueOf(port / 256));
        elements.addElement(String.valueOf(port % 256));

        // Joins the three elements with commas; the ip element already carries its own commas from
        // getLocalAddress.
        Enumeration e = elements.elements();
        if (e.hasMoreElements())
            portcmd.append((String)e.nextElement());
        while (e.hasMoreElements())
            portcmd.append("," + (String)e.nextElement());

        // Throws unless the server answers 2xx.
        voidCommand(new String(portcmd));
    }

    /**
     * クライアント側のデータ転送用ポートを確保します．
     * @return データ転送用ServerSocket
     * @exception FtpException, IOException
     */
    protected ServerSocket makePort() throws FTPException, IOException {
        // ポートを 0番にすると、勝手に選んでくれます。
        ServerSocket server = new ServerSocket(0);
        // The address sent is the control socket's local one, so the server connects back through
        // the same interface; the caller must accept on the returned listener.
        sendPort(getLocalAddress(socket), server.getLocalPort());
        return server;
    }

    /**
     * Host and port taken from a 227 reply.
     */
    class PortInfo {
        public String host;
        public int port;
        public PortInfo(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    protected PortInfo parse227(String reply) throws FTPException {
        if (reply.length() < 3 || !reply.substring(0, 3).equals("227"))
            throw new FTPException(reply);
        int i0 = reply.indexOf("(") + 1;
        int i1 = reply.indexOf(")");
        // i0 is 0 when '(' is absent, because indexOf gave -1 and one was added.
        if (i0 == 0 || i1 == -1 || i1 < i0)
            throw new FTPException(reply);
        String args = reply.substring(i0, i1);
        int i2 = args.lastIndexOf(",");
        if (i2 == -1)
            throw new FTPException(reply);
        // A non-numeric field makes Integer.parseInt throw NumberFormatException rather than
        // FTPException.
        int p2 = Integer.parseInt(args.substring(i2 + 1).trim());
        int i3 = args.substring(0, i2).lastIndexOf(",");
        if (i3 == -1)
            throw new FTPException(reply);
        int p1 = Integer.parseInt(args.substring(i3 + 1, i2).trim());
        // Each byte must lie in 0..255, which keeps the port within 0..65535.
        if (p1 < 0 || p1 > 255 || p2 < 0 || p2 > 255)
            throw new FTPException(reply);
        String host = args.substring(0, i3).replace(',', '.');
        // (p1 << 8) + p2 is the same as p1 * 256 + p2.
        return new PortInfo(host, (p1 << 8) + p2);
    }

    /**
     * RETR, LIST, STOR など，ソケット接続を要求するコマンドをサーバへ送る
     * のに用います．
     * @param command ソケット接続を要求するコマンド
     * @return データ転送用Socket
     * @exception FtpException, IOException
     */
    public Socket transferCommand(String command) throws FTPException, IOException {
        // Returns a connected data socket; the caller reads or writes it, closes it, then reads
        // the closing reply with checkResponse, as the retrieve and store methods do.
        Socket data;
        if (passive) {
            PortInfo portInfo;
            String reply;
            // PASV, the data connect and the transfer command stay under one lock so no other
            // command's reply can land between them.
            synchronized(socket) {
                //passive mode
                portInfo = parse227(sendCommand("PASV"));
                //make a connection
                data = new Socket(socket.getInetAddress(), portInfo.port);
                //send and receive
                try {
                    reply = sendCommand(command);
                } catch (FTPException e) {
                    data.close();
                    throw e;
                }
            }
            if (reply.charAt(0) != '1') {
                data.close();
                throw new FTPException(reply);
            }
        } else {
            // The listener is made inside the lock, but accept runs after the lock is released and
            // blocks until the server connects; the listener is closed once it is no longer needed.
            ServerSocket server;
            String reply;
            // PORT is sent before the transfer command, so the server already knows where to
            // connect when it opens the data channel.
            synchronized(socket) {
                // make a port
                server = makePort();
                // send and receive
                try {
                    reply = sendCommand(command);
                } catch (FTPException e) {
                    server.close();
                    throw e;
                }
            }
            if (reply.charAt(0) != '1') {
                server.close();
                throw new FTPException(reply);
            }
            // make a connection
            data = server.accept();
            server.close();
        }
        return data;
    }

    /**
     * サーバに対して，次のデータ転送のオフセットポインタを定める．
     * @param offset オフセットポインタ
     * @exception FtpException, IOException
     */
    public void restart(long offset) throws FTPException, IOException {
        // Sends e.g. "REST 1024"; the offset applies to the next transfer command only.
        String reply = sendCommand(new StringBuffer("REST ").append(offset).toString());
        if (reply.length() < 3 || !reply.substring(0, 3).equals("350"))
            throw new FTPException(reply);
    }

    /**
     * サーバに対してデータ転送を要求しデータ通信路を得る．
     * 既に設定されたオフセットポインタを用いる．
     * @param command ソケット接続を要求するコマンド
     * @return データ転送用Socket
     * @exception FtpException, IOException
     */
    public Socket resumeTransfer(String command, long offset) throws FTPException, IOException {
        // Works like transferCommand, except REST goes out after the data channel is set up and
        // right before the command, inside the same lock, so nothing can come between REST and the
        // command it modifies.
        Socket data;
        if (passive) {
            PortInfo portInfo;
            String reply;
            synchronized(socket) {
                //passive mode
                portInfo = parse227(sendCommand("PASV"));
                //make a connection
                data = new Socket(socket.getInetAddress(), portInfo.port);
                try {
                    // restart
                    restart(offset);
                    //send and receive
                    reply = sendCommand(command);
                } catch (FTPException e) {
                    data.close();
                    throw e;
                }
            }
            if (reply.charAt(0) != '1') {
                data.close();
                throw new FTPException(reply);
            }
        } else {
            ServerSocket server;
            String reply;
            synchronized(socket) {
                // make a port
                server = makePort();
                try {
                    // restart
                    restart(offset);
                    // send and receive
                    reply = sendCommand(command);
                } catch (FTPException e) {
                    server.close();
                    throw e;
                }
            }
            if (reply.charAt(0) != '1') {
                server.close();
                throw new FTPException(reply);
            }
            // make a connection
            data = server.accept();
            server.close();
        }
        return data;
    }

    /**
     * RETR コマンドなどを発行し，バイナリデータを取得する際に利用します．
     * 受信したバイト数のみコールバックを呼び出します．
     * @param command バイナリデータを転送させるFTPコマンド
     * @param len 一度に読みとるバイト数
     * @param callback コールバック
     * @exception FtpException, IOException
     */
    public void retrieveBinary(String command, int len, ByteArrayCallback callback)
    throws FTPException, IOException {
        // len must be positive: with a zero-length buffer read returns 0 and the loop ends at
        // once.
        byte buf[] = new byte[len];
        // Binary type is set first so the bytes arrive unconverted.
        voidCommand("TYPE I");
        Socket data = transferCommand(command);
        try {
            int bytes;
            InputStream in = data.getInputStream();
            // A full read passes the shared buffer itself, which the next read overwrites, so a
            // callback that keeps the array must copy it; a short read gets a fresh array of exact
            // size, e.g. 300 bytes read into a 1024-byte buffer give a 300-byte array.
            while ((bytes = in.read(buf)) > 0) {
                if (bytes < len) {
                    byte b[] = new byte[bytes];
                    System.arraycopy(buf, 0, b, 0, bytes);
                    callback.call(b);
                } else {
                    callback.call(buf);
                }
            }
        } finally {
            // Runs even when the loop fails: the data socket is closed first, then the completion
            // reply is read so the next command gets its own reply.
            data.close();
            checkResponse();
        }
    }

    /**
     * RETR コマンドなどを発行し，バイナリデータを取得する際に利用します．
     * 受信したバイト数のみコールバックを呼び出します．
     * @param command バイナリデータを転送させるFTPコマンド
     * @param len 一度に読みとるバイト数
     * @param offset オフセットポインタ
     * @param callback コールバック
     * @exception FtpException, IOException
     */
    public void resumeRetrieveBinary(String command, int len, long offset, ByteArrayCallback callback)
    throws FTPException, IOException {
        byte buf[] = new byte[len];
        voidCommand("TYPE I");
        // REST with offset makes the server start at that byte; chunk handling is the same as in
        // retrieveBinary.
        Socket data = resumeTransfer(command, offset);
        try {
            int bytes;
            InputStream in = data.getInputStream();
            while ((bytes = in.read(buf)) > 0) {
                if (bytes < len) {
                    byte b[] = new byte[bytes];
                    System.arraycopy(buf, 0, b, 0, bytes);
                    callback.call(b);
                } else {
                    callback.call(buf);
                }
            }
        } finally {
            data.close();
            checkResponse();
        }
    }

    /**
     * 1行単位のデータをサーバから取得します．（LISTなど）
     * 行末の CRLF は除いて callback の call() を呼び出しますが，
     * ラインセパレータの文字列をすべての行の末尾に付け加えた文字列
     * ではないことに注意してください．
     * （システムによって行末の文字列が違う）
     * @param command FTPコマンド
     * @param callback コールバック
     * @exception FTPException, IOException
     */
    public void retrieveLines(String command, StringCallback callback)
    throws FTPException, IOException {
        // ASCII type; readLine strips the line ending, so each callback gets the bare line decoded
        // with the default charset.
        voidCommand("TYPE A");
        Socket data = transferCommand(command);
        try {
            String line;
            BufferedReader in = new BufferedReader(new InputStreamReader(data.getInputStream()));
            // The loop ends when the server closes the data connection.
            while ((line = in.readLine()) != null) {
                callback.call(line);
            }
        } finally {
            data.close();
            checkResponse();
        }
    }

    /**
     * バイナリデータをサーバへ送ります．
     * @param command FTPコマンド
     * @param in データストリーム
     * @param len 一度に送るバイト数
     * @exception FTPException, IOException
     */
    public void storeBinary(String command, InputStream in, int len)
    throws FTPException, IOException {
        byte buf[] = new byte[len];
        voidCommand("TYPE I");
        Socket data = transferCommand(command);
        try {
            int bytes;
            OutputStream out = data.getOutputStream();
            // Reading stops when in returns -1 at end of stream or 0; only the bytes actually read
            // are sent.
            while ((bytes = in.read(buf)) > 0) {
                if (bytes < len) {
                    byte b[] = new byte[bytes];
                    System.arraycopy(buf, 0, b, 0, bytes);
                    out.write(b);
                } else {
                    out.write(buf);
                }
            }
        } finally {
            // Closing the data socket marks the end of the data for the server before its
            // completion reply is read.
            data.close();
            checkResponse();
        }
    }

    /**
     * バイナリデータをサーバへ送ります．
     * データ転送時にコールバックを呼び出します．
     * @param command FTPコマンド
     * @param in データストリーム
     * @param len 一度に読みとるバイト数
     * @param callback コールバック
     * @exception FTPException, IOException
     */
    public void storeBinary(String command, InputStream in, int len, ByteArrayCallback callback)
    throws FTPException, IOException {
        byte buf[] = new byte[len];
        voidCommand("TYPE I");
        Socket data = transferCommand(command);
        try {
            int bytes;
            OutputStream out = data.getOutputStream();
            while ((bytes = in.read(buf)) > 0) {
                if (bytes < len) {
                    byte b[] = new byte[bytes];
                    System.arraycopy(buf, 0, b, 0, bytes);
                    out.write(b);
                    // The callback sees each chunk after it was written; full chunks share the
                    // buffer, as in retrieveBinary.
                    callback.call(b);
                } else {
                    out.write(buf);
                    callback.call(buf);
                }
            }
        } finally {
            data.close();
            checkResponse();
        }
    }

    /**
     * バイナリデータをサーバへ送ります．
     * @param command FTPコマンド
     * @param in データストリーム
     * @param len 一度に送るバイト数
     * @param offset オフセットポインタ
     * @exception FTPException, IOException
     */
    public void resumeStoreBinary(String command, InputStream in, int len, long offset)
    throws FTPException, IOException {
        byte buf[] = new byte[len];
        voidCommand("TYPE I");
        // in is read from its current position, so the caller must have it at the point matching
        // offset.
        Socket data = resumeTransfer(command, offset);
        try {
            int bytes;
            OutputStream out = data.getOutputStream();
            while ((bytes = in.read(buf)) > 0) {
                if (bytes < len) {
                    byte b[] = new byte[bytes];
                    System.arraycopy(buf, 0, b, 0, bytes);
                    out.write(b);
                } else {
                    out.write(buf);
                }
            }
        } finally {
            data.close();
            checkResponse();
        }
    }

    /**
     * バイナリデータをサーバへ送ります．
     * データ転送時にコールバックを呼び出します．
     * @param command FTPコマンド
     * @param in データストリーム
     * @param len 一度に読みとるバイト数
     * @param offset オフセットポインタ
     * @param callback コールバック
     * @exception FTPException, IOException
     */
    public void storeBinary(String command, InputStream in, int len, long offset, ByteArrayCallback callback)
    throws FTPException, IOException {
        byte buf[] = new byte[len];
        voidCommand("TYPE I");
        // Same resumed upload as resumeStoreBinary, with each chunk also passed to the callback
        // after it is written.
        Socket data = resumeTransfer(command, offset);
        try {
            int bytes;
            OutputStream out = data.getOutputStream();
            while ((bytes = in.read(buf)) > 0) {
                if (bytes < len) {
                    byte b[] = new byte[bytes];
                    System.arraycopy(buf, 0, b, 0, bytes);
                    out.write(b);
                    callback.call(b);
                } else {
                    out.write(buf);
                    callback.call(buf);
                }
            }
        } finally {
            data.close();
            checkResponse();
        }
    }

    /**
     * 1行単位のデータをサーバに送ります．
     * @param command FTPコマンド
     * @param in 入力ストリーム
     * @exception FtpException, IOException
     */
    public void storeLines(String command, Reader in)
    throws FTPException, IOException {
        voidCommand("TYPE A");
        Socket data = transferCommand(command);
        try {
            OutputStream out = data.getOutputStream();
            String line;
            BufferedReader reader = new BufferedReader(in);
            while ((line = reader.readLine()) != null) {
                // Every line gets CRLF, whatever ending the Reader had, including a last line that
                // had none; text is encoded with the default charset.
                out.write(line.getBytes());
                out.write(CRLF);
            }
        } finally {
            data.close();
            checkResponse();
        }
    }

    /**
     * 1行単位のデータをサーバに送ります．
     * データ転送時にコールバックを呼び出します．
     * @param command FTPコマンド
     * @param in 入力ストリーム
     * @param callback コールバック
     * @exception FtpException, IOException
     */
    public void storeLines(String command, Reader in, StringCallback callback)
    throws FTPException, IOException {
        voidCommand("TYPE A");
        Socket data = transferCommand(command);
        try {
            OutputStream out = data.getOutputStream();
            String line;
            BufferedReader reader = new BufferedReader(in);
            while ((line = reader.readLine()) != null) {
                out.write(line.getBytes());
                out.write(CRLF);
                // The callback gets the line without its CRLF, after it was written.
                callback.call(line);
            }
        } finally {
            data.close();
            checkResponse();
        }
    }

    /**
     * データ転送を中止します．（LIST, RETR, STOR などの途中でabort）
     * @exception IOException
     */
    public void abort() throws FTPException, IOException {
        // The ABOR write is not wrapped in the socket lock, while getLines below still takes it to
        // read the single reply.
        byte[] bytes = "ABOR".getBytes();
        sockOut.write(bytes);
        sockOut.write(CRLF);
        logOut.write(bytes);
        logOut.write(lineSeparatorByteArray);
        String getResp = getLines();
        if (getResp.length() < 3 || !getResp.substring(0,3).equals("426") && !getResp.substring(0,3).equals("226"))
            throw new FTPException(getResp);
    }

    /**
     * FTPにログインします．
     * @param user FTPのユーザ名
     * @param password FTPのパスワード
     * @exception FTPException, IOException
     */
    public synchronized void login(String user, String password) throws FTPException, IOException {
        // USER goes first; a 3xx reply means a password is wanted, so PASS follows, while a 2xx to
        // USER alone skips PASS; sendCommand itself throws on 4xx or 5xx.
        String reply = sendCommand(new StringBuffer("USER ").append(user).toString());
        if (reply.charAt(0) == '3') {
            reply = sendCommand(new StringBuffer("PASS ").append(password).toString());
        }
        if (reply.charAt(0) != '2') {
            throw new FTPException(reply);
        }
    }

    /**
     * FTPからログアウトします．
     * @exception IOException
     */
    public void quit() throws FTPException, IOException {
        // QUIT leaves the socket open; close is still needed afterwards.
        voidCommand("QUIT");
    }

    /**
     * NLSTコマンドを送って，現在のディレクトリにあるファイルのリストを
     * ベクトルに格納します．
     * @return 現在のディレクトリにあるファイルの名前のリスト
     * @exception FtpException, IOException
     */
    public Vector nlst() throws FTPException, IOException {
        // Each NLST line becomes one element in arrival order; retrieveLines returns only after
        // the transfer and its closing reply, so the vector is complete.
        final Vector result = new Vector();
        retrieveLines("NLST",
                new StringCallback() {
            public void call(String s) {
                result.addElement(s);
            }
        });
        return result;
    }

    /**
     * LISTコマンドを送って，現在のディレクトリにあるファイルのリストを
     * 1行ずつコールバックに渡します．
     * @exception FtpException, IOException
     */
    public void list(StringCallback callback) throws FTPException, IOException {
        retrieveLines("LIST", callback);
    }

    /**
     * LISTコマンドを送って，指定したディレクトリにあるファイルのリストを
     * 1行ずつコールバックに渡します．
     * @param dir ディレクトリ名
     * @exception FtpException, IOException
     */
    public void list(String dir, StringCallback callback) throws FTPException, IOException {
        // dir is appended after one space, without quoting.
        retrieveLines(new StringBuffer("LIST ").append(dir).toString(), callback);
    }

    /**
     * ファイル名を変更します．
     * @param from 変更前のファイル名
     * @param to 変更後のファイル名
     * @exception FtpException, IOException
     */
    public void renameFile(String from, String to)
    throws FTPException, IOException {
        // RNFR must get a 3xx reply, meaning the server waits for RNTO; RNTO must then end with
        // 2xx.
        String reply = sendCommand(new StringBuffer("RNFR ").append(from).toString());
        if (reply.charAt(0) != '3')
            throw new FTPException(reply);
        voidCommand(new StringBuffer("RNTO ").append(to).toString());
    }

    /**
     * ファイルを削除します．
     * @param filename ファイル名
     * @exception FtpException, IOException
     */
    public void deleteFile(String filename)
    throws FTPException, IOException {
        // sendCommand already throws on replies starting with 4 or 5.
        String reply = sendCommand(new StringBuffer("DELE ").append(filename).toString());
        if (reply.length() < 3 || !reply.substring(0, 3).equals("250"))
            throw new FTPException(reply);
    }

    /**
     * カレントディレクトリを移動します．
     * @param dir ディレクトリ名
     * @exception FtpException, IOException
     */
    public void changeDirectory(String dir)
    throws FTPException, IOException {
        voidCommand(new StringBuffer("CWD ").append(dir).toString());
    }

    /**
     * カレントディレクトリを一つ上にあげます．
     * @exception FtpException, IOException
     */
    public void changeDirectoryUp()
    throws FTPException, IOException {
        voidCommand("CDUP");
    }

    /**
     * ファイルサイズを読取り，バイト単位で返します．
     * @param filename ファイル名
     * @exception FTPException, IOException
     */
    public long getFileSize(String filename) throws FTPException, IOException {
        // Binary type is set first so the size is reported for binary transfer.
        voidCommand("TYPE I");
        String size = sendCommand(new StringBuffer("SIZE ").append(filename).toString());
        if (size.length() < 3 || !size.substring(0, 3).equals("213"))
            throw new FTPException(size);
        // A reply such as "213 4096" gives 4096: the text after the code, trimmed of spaces and
        // the trailing separator.
        return Long.parseLong(size.substring(3).trim());
    }

    /**
     * Extracts the quoted path from a reply such as 257 "/pub/a""b" created: a doubled quote
     * inside stands for one, so the result is /pub/a"b. Returns an empty string when the code is
     * not followed by a space and a quote.
     */
    protected String parse257(String line) throws FTPException {
        StringBuffer pathname = new StringBuffer("");
        // return code check...
        if (line.length() < 3 || !line.substring(0, 3).equals("257"))
            throw new FTPException(line);
        // pathname check...
        if (line.length() < 5 || !line.substring(3, 5).equals(" \""))
            return "";
        // Starts just after the opening quote at index 5.
        for (int i = 5; i < line.length(); i++) {
            char c = line.charAt(i);
            // A quote that is the last character ends the path; a doubled quote skips the second
            // and appends one; any other quote closes the path.
            if (c == '\"') {
                if (i >= line.length() - 1)
                    break;
                else if (line.charAt(i + 1) == '\"')
                    i++;
                else
                    break; // end delimiter
            }
            pathname.append(c);
        }
        return new String(pathname);
    }

    /**
     * カレントワークディレクトリ(PWD)を返します．
     * @exception FtpException, IOException
     */
    public String getCurrentDirectory() throws FTPException, IOException {
        String line = sendCommand("PWD");
        // PWD answers with 257, so the directory is parsed the same way as for MKD.
        return parse257(line);
    }

    /**
     * ディレクトリを作成します．
     * @param dir 作成するディレクトリの名前． 実際に作成されたディレクトリの名前が返却されます．
     * @exception FtpException, IOException
     */
    public String createDirectory(String dir) throws FTPException, IOException {
        String line = sendCommand(new StringBuffer("MKD ").append(dir).toString());
        // The 257 reply names the directory actually created, which may differ from dir.
        return parse257(line);
    }

    /**
     * ディレクトリを削除します．
     * @param dir 削除すべきディレクトリの名前．
     * @exception FtpException, IOException
     */
    public void deleteDirectory(String dir) throws FTPException, IOException {
        // Any non-2xx reply throws FTPException.
        voidCommand(new StringBuffer("RMD ").append(dir).toString());
    }
}
