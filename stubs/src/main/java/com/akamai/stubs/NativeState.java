package com.akamai.stubs;

import java.lang.reflect.Field;

/** Helper of the native libraries' stand-ins: fills the path of a com.akamai.media.hls.PlayingSegmentInfo, as the natives do (its offset stays 0). */
final class NativeState {

	private NativeState() {
	}

	static int fillSegmentInfo(Object segmentInfo, String path) {
		try {
			Field pathField = segmentInfo.getClass().getField("path");
			pathField.set(segmentInfo, path);
			return 0;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
