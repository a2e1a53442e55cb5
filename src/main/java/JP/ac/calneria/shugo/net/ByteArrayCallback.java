/*
 * Receives each chunk of binary data that an FTPConnection transfer carries.
 */
package JP.ac.calneria.shugo.net;

public interface ByteArrayCallback {
    public void call(byte b[]);
}
