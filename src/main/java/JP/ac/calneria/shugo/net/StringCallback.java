/*
 * Receives one text line at a time, such as LIST output.
 */
package JP.ac.calneria.shugo.net;

public interface StringCallback {
    public void call(String s);
}
