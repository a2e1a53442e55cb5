/*
 * Runs as a low-priority worker that takes download jobs from its own queue first and otherwise
 * from the shared queue. A job taken from the shared queue is forwarded to another worker already
 * serving the same host name or address. If there is none, this worker claims the host in hostName
 * and hostAddress and runs the job itself. Idle workers clear their host so that others stop
 * forwarding to them, which keeps the jobs for one host on one worker.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.util.MessageQueue;

//自動ダウンロードスレッド
public class URLDown extends Thread{
	private Properties prop;
	private MessageQueue myMessageQueue;
	private String hostName;
	private String hostAddress;
	public URLDown(Properties prop){
		this.prop = prop;
		myMessageQueue = new MessageQueue();
		hostName = "";
		hostAddress = "";
	}

	public void run(){
		setPriority(MIN_PRIORITY);
		while(true){
			try{
				AutoDownload autoDownload;
				if(myMessageQueue.getQueueSize() != 0){
					//待ち仕事あり
					autoDownload = (AutoDownload)myMessageQueue.recv();
				} else {
					//待ち仕事なし
					hostName = "";
					hostAddress = "";
					autoDownload = (AutoDownload)PermanentObject.getMessageQueue().recv();
					if(autoDownload != null){
						String tmpHostName = autoDownload.getHostName();
						String tmpHostAddress;
						// In offline mode no lookup is made and the name serves as the address; a
						// failed lookup falls back the same way.
						if(prop.getProperty("offLineMode").equals("true")){
							tmpHostAddress = tmpHostName;
						} else {
							try {
								tmpHostAddress = InetAddress.getByName(tmpHostName).getHostAddress();
							} catch(UnknownHostException e){
								tmpHostAddress = tmpHostName;
							}
						}

						Enumeration e = PermanentObject.getURLDownElements();
						URLDown urlDown;
						while(e.hasMoreElements()){
							urlDown = (URLDown)e.nextElement();
							if(urlDown == this){
								//自分
							} else {
								if(urlDown.getHostName().equals(tmpHostName) || urlDown.getHostAddress().equals(tmpHostAddress)){
									urlDown.send(autoDownload);
									autoDownload = null;
									break;
								}
							}
						}

						if(autoDownload == null){
							continue;
						}
						hostName = tmpHostName;
						hostAddress = tmpHostAddress;
					} else {
						continue;
					}
				}
				autoDownload.down();
				// Pauses one second between downloads. Any exception is printed and the loop
				// continues.
				try{sleep(1000L);}catch(InterruptedException e){}
			}catch(Exception e){e.printStackTrace();}
		}
	}
	public void send(AutoDownload autoDownload){
		myMessageQueue.send(autoDownload);
	}
	public String getHostName(){
		return hostName;
	}
	public String getHostAddress(){
		return hostAddress;
	}
}
