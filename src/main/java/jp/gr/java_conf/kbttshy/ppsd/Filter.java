/*
 * Base type for responses that wrap another ResponseOut and edit the HTML flowing through it.
 * getInstance chooses the wrapper from the action value in the request's action properties. Every
 * Filter reports itself valid, and isValid is final so subclasses cannot change that.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.util.Properties;

/** PPSdが取り込むHTMLの編集<br>
 *PPSdがわに取り込まれるHTMLにフィルタをかける
 */
 
public abstract class Filter extends LocalResponseOut {
    /**
     *ファクトリメソッド 動的に型を決定し表出する
     *<pre>
     *actionプロパティが無い場合、フィルタなし
     *</pre>
     *@param prop PPSdのプロパティ
     * @param request リクエスト
     * @param responseOut フィルタ前のレスポンスOut
     */
	public static ResponseOut getInstance(Properties prop, Request request, ResponseOut responseOut) throws IOException {
		// A null actionProp, a missing action, or any name not matched below returns the original
		// responseOut unwrapped; the matching is case-sensitive.
		Properties actionProp = request.getActionProp();
        String actionValue;
        if (actionProp != null) {
    	    actionValue = actionProp.getProperty("action");
            if (actionValue != null) {
        		if (actionValue.equals("LinkIndex")) {
        			return new LinkIndex(prop, request, responseOut, actionProp);
        		} else if (actionValue.equals("LinkDown")) {
        			return new LinkDown(prop, request, responseOut, actionProp);
        		} else if (actionValue.equals("LinkReplace")) {
        			return new LinkReplace(prop, request, responseOut, actionProp);
        		} else if (actionValue.equals("AddReserveList")) {
        			// Unlike the three link filters, AddReserveList is built without the action
        			// properties.
        			return new AddReserveList(prop, request, responseOut);
        		}
            }
        }
		return responseOut;
	}
	public final boolean isValid() {return true;}
}
