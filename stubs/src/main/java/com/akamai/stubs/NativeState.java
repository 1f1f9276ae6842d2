package com.akamai.stubs;

import java.lang.reflect.Field;

/** Helper of the native libraries' stand-ins: fills a com.akamai.media.hls.PlayingSegmentInfo, as the natives do. */
final class NativeState {

	private NativeState() {
	}

	static int fillSegmentInfo(Object segmentInfo, String path, int offset) {
		try {
			Field pathField = segmentInfo.getClass().getField("path");
			Field offsetField = segmentInfo.getClass().getField("offset");
			pathField.set(segmentInfo, path);
			offsetField.setInt(segmentInfo, offset);
			return 0;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
