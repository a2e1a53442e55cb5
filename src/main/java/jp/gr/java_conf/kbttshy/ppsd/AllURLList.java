/*
 * Keeps the URL lists known by code and tracks which one is the default. Two fixed codes map to
 * file paths held in properties, any other code names a file in reserveListDirectory, and lists
 * registered with put have no file at all. init and select both make the list they find the
 * default. init replaces a file-backed list with a new URLList, while select reuses a cached one.
 * The constructor loads reserveListFile as the first default.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.util.Sort;
import jp.gr.java_conf.kbttshy.util.SortObject;

public class AllURLList
{
    private Properties prop;
    private URLList defaultURLList;

    private class FileCode implements SortObject {
        private String code;
        
        FileCode(String code) {
            this.code = code;
        }
        public int compare(Object fileCode) {
            return this.code.compareTo(((FileCode)fileCode).code);
        }
    }

    private Hashtable urlListTable = new Hashtable();
	/**
	 * Each pair holds a code and the property key that stores that code's file path.
	 */
	private String[][] fileCode = {{"reserveListFile", "reserveListFile"}, {"bookmarkFile", "bookmarkFile"}};
    private Hashtable fileCodeTable = new Hashtable();
	private Vector noFileURLListVector = new Vector(); 

	public AllURLList(Properties prop){
        this.prop = prop;
		for ( int i = 0; i < fileCode.length; i++ ) {
            fileCodeTable.put(fileCode[i][0], fileCode[i][1]);
		}
        init(fileCode[0][0]);
	}
        
    public URLList init(String urlListCode) {
        File file = getFile(urlListCode);
        URLList tmpURLList = (URLList)urlListTable.get(urlListCode);
        // An existing file always yields a new URLList, which replaces any cached entry for the
        // code.
        if ( file.exists() ) {
            tmpURLList = new URLList(prop, urlListCode, file);
            urlListTable.put(urlListCode, tmpURLList);
            defaultURLList = tmpURLList;
        }
        else if ( tmpURLList != null ) {
            // No file exists here, so a list stored by put is set up again and its URL selected in
            // place. With neither a file nor a cached list, null is returned and the default is
            // unchanged.
            tmpURLList.setup();
            tmpURLList.selectURL();
            defaultURLList = tmpURLList;
        }
        return tmpURLList;
    }

    public URLList select(String urlListCode) {
        File file = getFile(urlListCode);
        URLList tmpURLList = (URLList)urlListTable.get(urlListCode);
        // Unlike init, a cached list is returned as it is, and a new URLList is built only on the
        // first use of a code.
        if ( file.exists() ) {
        	if ( tmpURLList == null ) {
        		tmpURLList = new URLList(prop, urlListCode, file);
	            urlListTable.put(urlListCode, tmpURLList);
    	        defaultURLList = tmpURLList;
        	}
        	else
	            defaultURLList = tmpURLList;
        }
        else if ( tmpURLList != null ) {
            defaultURLList = tmpURLList;
        }
        return tmpURLList;
    }
    
    public void put(String urlListCode, URLList urlList) {
        // Only codes new to the table are recorded as file-less, so a repeated put does not list
        // the code twice.
        if ( urlListTable.get(urlListCode) == null )
            noFileURLListVector.addElement(urlListCode);
        urlListTable.put(urlListCode, urlList);
    }

    public URLList get(String urlListCode) {
        return (URLList)urlListTable.get(urlListCode);
    }

    /**
     * Codes come in this order: the two fixed codes, then the directory's entries sorted by name
     * (the directory is created if it is missing), then the codes added by put, sorted.
     */
    public Enumeration getFileCodes() {
        Vector fileCodeVector = new Vector();
        for ( int i = 0; i < fileCode.length; i++ ) {
            fileCodeVector.addElement(fileCode[i][0]);
        }
        File directory = new File(prop.getProperty("reserveListDirectory"));
        if ( directory.exists() || directory.mkdirs() ) {
	        if ( directory.canRead() ) {
	            Vector tmpVector = new Vector();
	            String[] name = directory.list();
	            for ( int i = 0; i < name.length; i++ ) {
	                tmpVector.addElement(new FileCode(name[i]));
	            }
	            Enumeration enumeration = new Sort(tmpVector).getVector().elements();
	            while ( enumeration.hasMoreElements() ) {
	            	FileCode fileCode = (FileCode)enumeration.nextElement();
	                fileCodeVector.addElement(fileCode.code);
	            }
	        }
        }
        Vector tmpVector = new Vector();
        for ( int i = 0; i < noFileURLListVector.size(); i++ ) {
            tmpVector.addElement(new FileCode((String)noFileURLListVector.elementAt(i)));
        }
        Enumeration enumeration = new Sort(tmpVector).getVector().elements();
        while ( enumeration.hasMoreElements() ) {
        	FileCode fileCode = (FileCode)enumeration.nextElement();
            fileCodeVector.addElement(fileCode.code);
        }
        return fileCodeVector.elements();
    }

    public URLList getDefaultURLList() {
        return defaultURLList;
    }

    private File getFile(String urlListCode) {
        String fileName;
        File file;
        // For example, code "bookmarkFile" resolves to the path in the bookmarkFile property,
        // while "news.txt" resolves to reserveListDirectory + "/news.txt".
        if ( ( fileName = (String)fileCodeTable.get(urlListCode) ) != null )
            file = new File(prop.getProperty(fileName));
        else
            file = new File(new StringBuffer(String.valueOf(prop.getProperty("reserveListDirectory"))).append("/").append(urlListCode).toString());
        return file;
    }
}
