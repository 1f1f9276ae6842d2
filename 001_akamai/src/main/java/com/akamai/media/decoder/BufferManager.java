/*
 * A first-in first-out queue of MediaBuffer objects: enqueueBuffer appends at the tail and
 * dequeueBuffer takes from the head, all under the instance lock.
 */
package com.akamai.media.decoder;

import java.util.LinkedList;

/**
 * The queue of segments one worker decodes. The download thread adds, the worker takes and a seek
 * or error clears, so every method is synchronized.
 */
public class BufferManager {

	private final LinkedList<MediaBuffer> _buffers = new LinkedList<MediaBuffer>();

	public synchronized void enqueueBuffer(MediaBuffer buffer) {
		_buffers.addLast(buffer);
	}

	/**
	 * Returns the oldest buffer, or null at once when the queue is empty.
	 */
	public synchronized MediaBuffer dequeueBuffer() {
		return _buffers.pollFirst();
	}

	/**
	 * The count is a snapshot, and another thread may change it as soon as the lock is released.
	 */
	public synchronized int getBufferCount() {
		return _buffers.size();
	}

	public synchronized void clearBuffers() {
		_buffers.clear();
	}
}
