/*
 * Answers PPSd's own HTML controls with a 302 redirect whose target is computed in the
 * constructor. The target starts as the last URL the user accessed, then is rewritten by the
 * pointer, action and filter parameters, in that order. Each step removes the keys it consumes
 * from the parameter Properties, so the filter step, which copies every remaining key into the
 * query string, sees only leftovers. The result goes to setLocation, and the body is a short
 * "Moved Temporarily" page whose byte length is recorded for getBodyLength.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/** HTTPリクエストのフォワード<br>
 *
 *<pre>
 *PPSdの操作をするHTMLファイル内からのActionを実現
 *</pre>
 */
 
public class Forwarder extends LocalResponseOut {
    private Properties prop;
    private Request request;
    /** レスポンスヘッダ */
    private ResponseHeader responseHeader;
    private ResponseOut responseOut;
    private long bodyLength;
 
    /**
     *コンストラクタ 
     * @param prop PPSdのプロパティ<br>
     *             使用項目<br>
     *             (必須) htmlActionString<br>
     * @param request リクエスト
     */
	public Forwarder(Properties prop, Request request) {
        this.prop = prop;
        this.request = request;
        responseHeader = new ResponseHeader(302);
        //キャッシュ禁止情報追加
        setNoCache();
        //URL操作があれば、フォワードURLを内容を変更する
        String location = (PermanentObject.getUserAccessURL().getLastURL()); //再送
        // The Properties returned here has keys removed by the steps below, in place.
        Properties parametersProp = request.getPPSDParametersProperties();
        if (parametersProp != null) {
            String pointer  = parametersProp.getProperty("pointer");
            //フォワード先のURLを変更する
            if (pointer != null) {
               	//フォワードURL変更後は以後の解析に不要のためプロパティから削除
                parametersProp.remove("pointer");
            	//フォワードURL変更する
            	location = pointerEdit(pointer, parametersProp, location);
            }
            //アクション実行処理をする
            String action = parametersProp.getProperty("action");
            // Because this runs after the pointer step, a recognised action replaces any location
            // the pointer produced; an unrecognised action leaves it unchanged.
            if (action != null) {
            	parametersProp.remove("action");
            	location = actionEdit(action, parametersProp, location);
            }
            //フィルタ実行処理をする
            String filter = parametersProp.getProperty("filter");
            // The filter query is appended to whatever location the earlier steps left.
            if (filter != null) {
            	parametersProp.remove("filter");
            	location = filterEdit(filter, parametersProp, location);
            }
        }
        setLocation(location);
    }
    /** pointeradd:フォワードURL変更を加える
     * @param pointer                    ポイント先
     * @param parametersProp PPSdのFORMプロパティ
     * @param location                   そのままのフォワード先
     * @return                           String フォワード先の変更があれば変更されたフォワード先、無ければ元のまま
     */
    private String pointerEdit(String pointer, Properties parametersProp, String location) {
        String base = parametersProp.getProperty("base");
        if (base != null) {
            if (location.indexOf(":") == -1 &&
            base.substring(0, "http://".length()).equalsIgnoreCase("http://")) {
            			location = base + pointer;
            } else {
            	try {
                    location = new URL(new URL(base), pointer).toString();
                } catch (MalformedURLException e) {
              	    location = pointer;
                }
            }
 			//フォワードURL作成後は以後の解析に不要のためプロパティから削除
			parametersProp.remove("base");
        } else {
        	location = pointer;
        }
        // Records the new target as the current URL in the user access history; only pointer
        // navigation updates that history here.
        PermanentObject.getUserAccessURL().moveCurrentURL(new URLLogData("GET", location, "HTTP/1.0", null));
        return location;
    }
    /** action:アクション実行処理を加える
     * @param action                      アクション名
     * @param parametersProp PPSdのFORMプロパティ
     * @param location                   そのままのフォワード先
     * @return                           String フォワード先の変更があれば変更されたフォワード先、無ければ元のまま
     */
    private String actionEdit(String action, Properties parametersProp, String location) {
    	if (action.equals("DirDisplay")) {
    		// DirDisplay receives the parent of the last accessed URL as its URL-encoded pointer
    		// parameter.
    		location = "http://" + prop.getProperty("serverAddress") + ":" + prop.getProperty("portNo")
    			+ "/cgi-bin/DirDisplay.class?pointer=" + URLEncoder.encode(PermanentObject.getUserAccessURL().getLastURLParent());
    	} else if (action.equals("LogHistory")) {//指定ファイルフォワード
   			location = "http://" + prop.getProperty("serverAddress") + ":" + prop.getProperty("portNo")
    			+ "/cgi-bin/LogHistory.class";
    	} else if (action.equals("Bookmark")) {//指定ファイルフォワード
    		StringBuffer parameterString = new StringBuffer();
    		//ホームフレームを表示の固定出力
   			parameterString.append(prop.getProperty("htmlActionString") + "?action=LinkReplace");
    		String targetFrame = parametersProp.getProperty("targetFrame");
    		if (targetFrame != null) {
       		    // Removed here so that a later filter step does not copy targetFrame into its
       		    // query a second time.
       		    parametersProp.remove("targetFrame");
    		    parameterString.append("&targetFrame=" + targetFrame);
    		}
    		location = "http://" + prop.getProperty("serverAddress") + ":" + prop.getProperty("portNo")
    			+ "/file/" + prop.getProperty("bookmarkFile") + parameterString;
    	} else if (action.equals("ReserveList")) {
    		location = "http://" + prop.getProperty("serverAddress") + ":" + prop.getProperty("portNo")
    			+ "/cgi-bin/ReserveList.class";
    	}
        return location;
    }
    /** filter:フィルタ実行処理を加える
     * @param filter                      フィルタ名
     * @param parametersProp PPSdのFORMプロパティ
     * @param location                   そのままのフォワード先
     * @return                           String フォワード先の変更があれば変更されたフォワード先、無ければ元のまま
     */
    private String filterEdit(String filter, Properties parametersProp, String location) {
		StringBuffer parameterString = new StringBuffer();
   		parameterString.append(prop.getProperty("htmlActionString"));
   		parameterString.append("?action=" + filter);
		// Each remaining key is appended as key=value, with only the value URL-encoded, in the
		// unsorted order of propertyNames. For example, filter "LinkDown" with leftover {depth=2}
		// adds htmlActionString + "?action=LinkDown&depth=2".
		Enumeration e = parametersProp.propertyNames();
        while (e.hasMoreElements()) {
       		String key = (String)e.nextElement();
       		parameterString.append("&");
            String value = parametersProp.getProperty(key);
           	parameterString.append(key+"="+URLEncoder.encode(value));
        }
        return location + parameterString;
    }
    
    public ResponseHeader getResponseHeader() {return responseHeader;}
    public InputStream getBodyInputStream() {

	    StringBuffer message = new StringBuffer("");
		message.append("<HTML><HEAD><TITLE>302</TITLE></HEAD><BODY><BR>");
	    message.append("<H1>Moved Temporarily</H1>");
		message.append(bodySignature());

	    // bodyLength is the byte count in the platform default charset, set only when the body is
	    // built.
	    byte[] byteMessage = (new String(message)).getBytes();
	    bodyLength = byteMessage.length;
	    return new ByteArrayInputStream(byteMessage);
    }

	/** 有効/無効を得る */
    public boolean isValid() {return true;}
    public void close() throws IOException {}
	/**
	*本体の長さを得る
	*/
    public long getBodyLength() {return bodyLength;}
    public URLList getURLList() {return null;}

}
