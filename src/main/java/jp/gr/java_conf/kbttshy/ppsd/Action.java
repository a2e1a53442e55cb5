/*
 * Serves a local control page that switches the current URL list and can start its download. The
 * constructor carries out the action named in the request parameters at once, using the list
 * registry in PermanentObject. getBodyInputStream then renders an HTML form that offers the three
 * actions and every list code, with the submitted action and the default list preselected.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class Action extends LocalResponseOut
{
	private Properties prop;
	private Request request;
	private ResponseHeader responseHeader;
	private Properties parametersProp;
	private long bodyLength;
    /**
     * Index 0 selects a list and downloads it unless it was already downloaded or offline mode is
     * on. Index 1 only selects. Index 2 builds the list afresh and always downloads.
     */
    private final String[] action = {"Select&OnlyOneTimeDownload", "Select", "Select&Download"};

	public Action(Properties prop, Request request) {
		this.prop = prop;
		this.request = request;

		responseHeader = new ResponseHeader(200);
		setNoCache();

		parametersProp = request.getPPSDParametersProperties();
		if ( parametersProp != null && parametersProp.getProperty("action") != null ) {
			AllURLList allURLList = PermanentObject.getAllURLList();
			String fileName = parametersProp.getProperty("downloadFile"); 
			// Without a downloadFile parameter no action is taken, though the page is still built.
			if ( fileName == null )
			    return;
			if ( parametersProp.getProperty("action").equals(action[0]) ) {
				URLList urlList = allURLList.select(fileName);
				// When offLineMode is "true", selecting a list never starts a download.
				if ( ! urlList.wasDownload() && ! prop.getProperty("offLineMode").equals("true") )
				    urlList.download();
			}
			else if ( parametersProp.getProperty("action").equals(action[1]) ) {
				allURLList.select(fileName);
			}
			else if ( parametersProp.getProperty("action").equals(action[2]) ) {
				// For an existing file, init builds a new URLList instead of reusing the cached
				// one as select would.
				URLList urlList = allURLList.init(fileName);
				urlList.download();
			}
		}

	}
	
	public ResponseHeader getResponseHeader() {
		return responseHeader;
	}

	public InputStream getBodyInputStream() {
		StringBuffer message = new StringBuffer("");
		message.append("<HTML><HEAD>\r\n");
		message.append("<TITLE>PPSD Action control</TITLE>\r\n");
        message.append("</HEAD><BODY><BR>");
        message.append("<H1>PPSD Action control</H1>");
	    message.append("<FORM NAME=\"Action\" ACTION=\"/cgi-bin/Action.class\" METHOD=\"get\">");
		for ( int i = 0; i < action.length; i++ ) {
            message.append(new StringBuffer("<INPUT TYPE=\"radio\" NAME=\"action\" VALUE=\"").append(action[i]).append("\"").toString()); // action
            if ( parametersProp != null && parametersProp.getProperty("action") != null && parametersProp.getProperty("action").equals(action[i]) )
                message.append(" CHECKED");            
            message.append(new StringBuffer("> ").append(action[i]).toString());            
            message.append("<br>\r\n");
        }
	    message.append("<SELECT NAME=\"downloadFile\" SIZE=1>\r\n");
	    // The option that matches the current default list's code is marked SELECTED, so the form
	    // reopens on the active list.
	    String defaultURLListCode = PermanentObject.getDefaultURLList().getURLListCode();
	    Enumeration e = PermanentObject.getAllURLList().getFileCodes();
		while ( e.hasMoreElements() ) {
			String name = (String)e.nextElement();
	        if ( name.equals(defaultURLListCode) )
	            message.append("<OPTION SELECTED>");
	        else
	            message.append("<OPTION>");
            message.append(new StringBuffer(String.valueOf(name)).append("</OPTION>\r\n").toString());
        }
        message.append("</SELECT>\r\n");
		message.append("reserveList?<br>\r\n");
        message.append("<INPUT TYPE=\"submit\" VALUE=\"OK\">");
        message.append("</form>");
        if ( parametersProp != null && parametersProp.getProperty("downloadFile") != null ) {
            message.append("Action start!");
        }
	    message.append(bodySignature());
	    // The page is encoded with the platform default charset. bodyLength is set only here, so
	    // getBodyLength returns 0 until the body has been requested.
	    byte[] byteMessage = new String(message).getBytes();
	    bodyLength = byteMessage.length;
		return new ByteArrayInputStream(byteMessage);
	}

	public boolean isValid()
	{
		return true;
	}
	
	public void close() throws IOException {
		return;
	}

	public long getBodyLength(){
		return bodyLength;
	}

    public URLList getURLList() {
        return null;
    }
}
