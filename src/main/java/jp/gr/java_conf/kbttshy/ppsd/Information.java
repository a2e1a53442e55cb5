/*
 * Holds the bookkeeping kept with a cached page, namely title, when the body last changed, when
 * and at what length the user last read it, and an access count, by wrapping an InformationHeader.
 * Dates written by userAccess and bodyUpdateAccess use the time this object was built. The length
 * recorded at the previous access is set aside when the header is read, so getUpdateState compares
 * against it even after userAccess has overwritten the field.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.io.NullInputStream;

public class Information extends HTTPMessage {
    private Properties prop;
    private InformationHeader informationHeader;
    	
    private String currentDate;
    
	private long contentLength;
	private long cacheFileLength;
	
	/**
	 * Taken from the header in setInputStream; userAccess does not change it.
	 */
	private long oldUserAccessContentLength;
    
    private long fileLastModified;
	
	private boolean writeLogFlag;
    private boolean updateFlag = false;

    public Information(Properties prop, InputStream in) {
        // Starts from an empty header, which setInputStream then replaces with the one read from
        // the stream.
        this(prop);
        setInputStream(in);
    }
    
	public Information(Properties prop) {
        this.prop = prop;
		informationHeader = new InformationHeader(prop);
		currentDate = formatHTTPDate(new Date());
	}
    
    public void setInputStream(InputStream in) {
        DataInputStream dIn = new DataInputStream(new BufferedInputStream(in));
        informationHeader = new InformationHeader(prop, dIn);
        oldUserAccessContentLength = informationHeader.getUserAccessContentLength();
    }

	public Header getHeader() {
		return informationHeader;
	}
	
	public InputStream getBodyInputStream() {
		return new NullInputStream();
	}
	
	public long getBodyLength() {
		return 0;
	}

	/**
	 * Records the current length, so setContentLength or setCacheFileLength must come first or 0
	 * is stored; a missing counter reads as 0 and becomes 1.
	 */
	public void userAccess() {
		informationHeader.setUserAccessDate(currentDate);
		informationHeader.setUserAccessContentLength(contentLength);
		long accessCountrer = informationHeader.getAccessCounter();
		informationHeader.setAccessCounter(++accessCountrer);
	}

	public void bodyUpdateAccess() {
		informationHeader.setBodyUpdateDate(currentDate);
        updateFlag = true;
	}
	
	public void setTitle(String title) {
		informationHeader.setTitle(title);
	}
	
	public void clearTitle() {
		informationHeader.clearTitle();
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}
	
	/**
	 * Both lengths are set, so a cached copy counts as existing in getUpdateState.
	 */
	public void setCacheFileLength(long cacheFileLength) {
		this.cacheFileLength = cacheFileLength;
		this.contentLength = cacheFileLength;
	}
	
	public void setWriteLog() {
		writeLogFlag = true;
	}
	
	public boolean isWriteLog() {
		return writeLogFlag;
	}
	
	public Date getBodyUpdateDate() {
		return informationHeader.getBodyUpdateDate();
	}

	public Date getUserAccessDate() {
		return informationHeader.getUserAccessDate();
	}

	public long getUserAccessContentLength() {
		return informationHeader.getUserAccessContentLength();
	}
	
	public String getTitle() {
		return informationHeader.getTitle();
	}
	
	/**
	 * 表示の際に使用される状態を表す値を返す。
	 * @return 3:キャッシュなし、2:長さが異なる、1:未読、0:更新なし
	 */
	public int getUpdateState() {
		// Checks run in order; e.g. a length of 5000 against 4800 at the last read returns 2
		// before any date is looked at. The access date is read from the header at call time, so
		// after userAccess it is this access's date.
		if(contentLength == 0 && cacheFileLength == 0) {
			return 3; // キャッシュが存在しない。
		}
		if(contentLength != oldUserAccessContentLength) {
			return 2; // 前回アクセス時と長さが異なる
		}
		Date userAccessDate = getUserAccessDate();
		if(userAccessDate == null) {
			return 1; // まだ一度も読んでいない。
		}
		Date bodyUpdateDate = getBodyUpdateDate();
		if(bodyUpdateDate == null) {
			return 0; // 更新日時がない。
		}
		// Dates have whole-second precision, and equal times count as not updated.
		if(bodyUpdateDate.after(userAccessDate)) {
			return 1; // 読んだ後に更新されている。
		}
		return 0; // 更新はない。
	}
	
    public boolean dataExist() {
        return informationHeader.dataExist();
    }

    public String toString() {
        return informationHeader.toString();
    }
    
    public boolean isUpdate() {
        return updateFlag;
    }
    
    public void setFileLastModified(long fileLastModified) {
        this.fileLastModified = fileLastModified;
    }
    
    public long getFileLastModified() {
        return fileLastModified;
    }
}
