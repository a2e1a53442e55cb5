/*
 * A thread-safe first-in, first-out hand-off: send appends and wakes every waiting thread, and
 * recv blocks until an element arrives.
 */
package jp.gr.java_conf.kbttshy.util;

import java.util.Vector;

/**
 * スレッド間で受け渡す先入れ先出しの待ち行列
 */
public class MessageQueue {
	private Vector queue = new Vector();

	public synchronized void send(Object message) {
		queue.addElement(message);
		notifyAll();
	}

	/** 要素が届くまで待って、最も古い要素を取り出します。 */
	public synchronized Object recv() throws InterruptedException {
		// Rechecked in a loop, because another woken receiver may take the element first.
		while (queue.isEmpty()) {
			wait();
		}
		Object message = queue.firstElement();
		queue.removeElementAt(0);
		return message;
	}

	public synchronized int getQueueSize() {
		return queue.size();
	}
}
