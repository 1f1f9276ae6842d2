/*
 * setDataSource copies a segment into an ExtractorByteBuffer and skips any ID3 tag. It then either
 * splits ADTS frames or walks 188-byte TS packets, collecting whole PES payloads per track and
 * turning each into SampleHolder entries in _videoSamples or _audioSamples. A reader calls
 * selectTrack, then loops readSampleData, getSampleTime and advance until -1 comes back. The PID
 * map, the video format, the PTS wrap state and the base time survive setDataSource, which keeps
 * times continuous across the segments of one stream. reset clears all of it, while resetBaseTime
 * and resetTime clear only the base.
 */
package com.akamai.media.decoder;

import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Demuxes one segment held in memory, in the manner of MediaExtractor: an MPEG-2 transport stream
 * (PAT and PMT give the H.264 and AAC PIDs, PES packets are put together into samples) or a raw
 * ADTS/AAC stream. The SPS and the ADTS headers give the formats. Sample times are relative to the
 * first sample read after a reset; the selected track and that base carry over from one segment
 * to the next.
 */
public class TSExtractor {

	private static final int TRACK_VIDEO = 1;
	private static final int TRACK_AUDIO = 2;
	private static final int TS_PACKET_SIZE = 188;
	private static final int STREAM_TYPE_AAC = 0x0F;
	private static final int STREAM_TYPE_H264 = 0x1B;
	/**
	 * Samples per AAC frame, which sets the time step from one audio frame to the next.
	 */
	private static final int AAC_FRAME_SAMPLES = 1024;
	private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350 };

	/**
	 * -1 means not yet known: the PAT sets _pmtPid, each PMT sets the two stream PIDs, and they
	 * stay across segments until reset.
	 */
	private int _pmtPid = -1;
	private int _videoPid = -1;
	private int _audioPid = -1;
	private boolean _rawAAC = false;
	private MediaFormat _videoFormat;
	private MediaFormat _audioFormat;
	/**
	 * Set together with the first audio format; it divides every AAC timestamp, so audio times
	 * need an ADTS header to have been parsed first.
	 */
	private int _sampleRate;
	private final ArrayList<SampleHolder> _videoSamples = new ArrayList<SampleHolder>();
	private final ArrayList<SampleHolder> _audioSamples = new ArrayList<SampleHolder>();

	/**
	 * _track stays 0 until selectTrack, which makes samples() return null and every read return
	 * -1; a _cursor of -1 stands before the first sample.
	 */
	private int _track = 0;
	private int _cursor = -1;
	/** Absolute time of the base in us, -1 until the first sample is read. */
	private long _baseTimeUs = -1;
	/** Last PTS seen (90 kHz, wrap added) and what the 33-bit wraps add to the PTS. */
	private long _lastPts = -1;
	private long _ptsWrapOffset = 0;
	/** Raw AAC carries no time: AAC frames counted since the last resetTime. */
	private long _rawAACFrames = 0;

	/**
	 * Parses a whole segment. The cursor stands before the first sample: advance or selectTrack
	 * moves it onto it. A segment that is neither TS nor ADTS, a lost TS sync byte, a PES without
	 * start code or a broken ADTS header throws.
	 */
	public void setDataSource(byte[] segment) throws IOException {
		// The video format is not cleared here, so a segment whose access units carry no SPS and
		// PPS keeps the last parsed video format; the audio format is rebuilt from this segment's
		// first ADTS header.
		_videoSamples.clear();
		_audioSamples.clear();
		_audioFormat = null;
		_cursor = -1;

		ExtractorByteBuffer data = new ExtractorByteBuffer(segment.length);
		data.put(segment, 0, segment.length);
		skipID3(data);

		// Reads the first two bytes after any tag; with fewer than two bytes left, first is 0 and
		// the segment is rejected below.
		int first = data.getAvailableByteCount() > 1 ? (segment[data.position] & 0xFF) << 8 | (segment[data.position + 1] & 0xFF) : 0;
		// ADTS test: the 12 sync bits set and the layer bits zero, with the ID and protection bits
		// ignored, so 0xFFF1 and 0xFFF9 both match.
		_rawAAC = (first & 0xFFF6) == 0xFFF0;
		if (_rawAAC) {
			// The -1 time tells readADTSFrames to stamp frames from the raw AAC frame counter.
			readADTSFrames(data, segment.length, -1);
		} else if ((first >> 8) == 0x47) {
			// A first byte of 0x47, the transport stream sync byte, chooses the TS path.
			readTransportStream(data);
		} else {
			throw new IOException("Segment is neither a transport stream nor ADTS");
		}
	}

	public boolean hasAudioTrack() {
		return _rawAAC || _audioPid != -1;
	}

	public boolean isRawAAC() {
		return _rawAAC;
	}

	/**
	 * Selects the video (1) or audio (2) track and puts the cursor on its first sample. Null when
	 * this segment has no samples of that track.
	 */
	public MediaFormat selectTrack(int trackType) {
		_track = trackType;
		_cursor = 0;
		ArrayList<SampleHolder> samples = samples();
		if (samples == null || samples.isEmpty()) {
			return null;
		}
		return trackType == TRACK_VIDEO ? _videoFormat : _audioFormat;
	}

	/**
	 * Copies the current sample to dst at offset and returns its size, or -1 when the selected
	 * track has no more samples in this segment.
	 */
	public int readSampleData(ByteBuffer dst, int offset) {
		SampleHolder sample = currentSample();
		if (sample == null) {
			return -1;
		}
		// duplicate() leaves the sample's own position untouched, so the same sample can be read
		// again; dst needs size bytes free after offset, or put throws BufferOverflowException.
		dst.position(offset);
		dst.put(sample.data.duplicate());
		return sample.size;
	}

	/**
	 * Time of the current sample in us, relative to the base.
	 */
	public long getSampleTime() {
		SampleHolder sample = currentSample();
		// Reading the first sample after a reset fixes the base inside currentSample, so that
		// sample reports 0.
		return sample == null ? -1 : sample.timeUs - _baseTimeUs;
	}

	/**
	 * Absolute time of the base in ms.
	 */
	public long getBaseSampleTime() {
		// Before any sample has been read, this reports 0 rather than -1.
		return _baseTimeUs == -1 ? 0 : _baseTimeUs / 1000;
	}

	public void advance() {
		_cursor++;
	}

	/**
	 * The next sample read becomes the new base.
	 */
	public void resetBaseTime() {
		_baseTimeUs = -1;
	}

	/**
	 * Discards the base and, for raw AAC, restarts its clock at 0 from this segment on.
	 */
	public void resetTime() {
		_baseTimeUs = -1;
		_rawAACFrames = 0;
		// Raw AAC times were assigned at parse time, so they are rewritten from the zeroed
		// counter. For example, at 44100 Hz the third frame gets 2 * 1024 * 1000000 / 44100 =
		// 46439 us.
		if (_rawAAC) {
			for (SampleHolder sample : _audioSamples) {
				sample.timeUs = nextRawAACTime();
			}
		}
	}

	public void reset() {
		_pmtPid = _videoPid = _audioPid = -1;
		_rawAAC = false;
		_videoFormat = _audioFormat = null;
		_videoSamples.clear();
		_audioSamples.clear();
		_track = 0;
		_cursor = -1;
		_baseTimeUs = -1;
		_lastPts = -1;
		_ptsWrapOffset = 0;
		_rawAACFrames = 0;
	}

	private ArrayList<SampleHolder> samples() {
		return _track == TRACK_VIDEO ? _videoSamples : _track == TRACK_AUDIO ? _audioSamples : null;
	}

	private SampleHolder currentSample() {
		ArrayList<SampleHolder> samples = samples();
		if (samples == null || _cursor < 0 || _cursor >= samples.size()) {
			return null;
		}
		SampleHolder sample = samples.get(_cursor);
		// The base is taken lazily from whichever sample is read first, so both getSampleTime and
		// readSampleData can fix it.
		if (_baseTimeUs == -1) {
			_baseTimeUs = sample.timeUs;
		}
		return sample;
	}

	/**
	 * Skips an ID3v2 tag ("ID3", then a size of four 7-bit bytes) in front of packed audio.
	 */
	private void skipID3(ExtractorByteBuffer data) {
		byte[] bytes = data.getData();
		if (bytes.length >= 10 && bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3') {
			// Each of the four size bytes adds 7 bits. For example, 00 00 02 01 gives 2 * 128 + 1
			// = 257, plus the 10-byte header for 267. Math.min keeps a size past the end from
			// moving outside the buffer.
			int size = 10 + ((bytes[6] & 0x7F) << 21 | (bytes[7] & 0x7F) << 14 | (bytes[8] & 0x7F) << 7 | (bytes[9] & 0x7F));
			data.setPosition(Math.min(size, bytes.length));
		}
	}

	private void readTransportStream(ExtractorByteBuffer data) throws IOException {
		int length = data.length();
		// PES being put together, by track; position is the length filled.
		ExtractorByteBuffer[] pes = new ExtractorByteBuffer[] { null, null, null };
		// Only whole 188-byte packets are read; a trailing partial packet is ignored.
		for (int start = data.position; start + TS_PACKET_SIZE <= length; start += TS_PACKET_SIZE) {
			int end = start + TS_PACKET_SIZE;
			data.setPosition(start);
			if (data.readUnsignedByte() != 0x47) {
				throw new IOException("Transport stream sync byte missing at " + start);
			}
			// Bit 14 of the two bytes after the sync byte is the payload unit start flag, and the
			// low 13 bits are the PID.
			int header = data.readUnsignedShort();
			boolean unitStart = (header & 0x4000) != 0;
			int pid = header & 0x1FFF;
			int flags = data.readUnsignedByte();
			// When an adaptation field is present, its first byte gives its length and the whole
			// field is skipped.
			if ((flags & 0x20) != 0) {
				data.skip(data.readUnsignedByte());
			}
			// A packet without the payload flag, or one whose adaptation field fills it, carries
			// nothing to collect.
			if ((flags & 0x10) == 0 || data.position >= end) {
				continue;
			}

			int track = pid == _videoPid ? TRACK_VIDEO : pid == _audioPid ? TRACK_AUDIO : 0;
			// PID 0 is the PAT; sections are only read from a packet that starts one, right after
			// its pointer field.
			if (pid == 0 || pid == _pmtPid) {
				if (unitStart) {
					readSection(data);
				}
			} else if (track != 0) {
				// A new unit start completes the PES collected so far for this track, and the
				// buffer is reused from position 0. Payload that comes before a track's first unit
				// start is dropped, because pes[track] is still null.
				if (unitStart) {
					readPES(track, pes[track]);
					if (pes[track] == null) {
						// Sizing the buffer to the whole segment bounds the payload one PES can
						// collect.
						pes[track] = new ExtractorByteBuffer(length);
					}
					pes[track].setPosition(0);
				}
				if (pes[track] != null) {
					pes[track].put(data.getData(), data.position, end - data.position);
					pes[track].skip(end - data.position);
				}
			}
		}
		// The last PES of each track has no following unit start, so it is completed here.
		readPES(TRACK_VIDEO, pes[TRACK_VIDEO]);
		readPES(TRACK_AUDIO, pes[TRACK_AUDIO]);
		if (_videoSamples.size() > 1 && _videoFormat != null) {
			// Minimum and maximum are used because PTS values in decode order need not rise.
			long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
			for (SampleHolder sample : _videoSamples) {
				first = Math.min(first, sample.timeUs);
				last = Math.max(last, sample.timeUs);
			}
			if (last > first) {
				// The frame rate is the sample count minus one over the span of times. For
				// example, 90 frames spread over 2960000 us give round(89 * 1000000 / 2960000) =
				// 30.
				_videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round((_videoSamples.size() - 1) * 1000000.0 / (last - first)));
			}
		}
	}

	/**
	 * A PAT gives the PID of the first program's PMT, a PMT the PIDs of its H.264 and AAC streams.
	 * Sections are taken to fit in one packet.
	 */
	private void readSection(ExtractorByteBuffer data) {
		// Skips the pointer field, then reads the table id and section length; sectionEnd stops 4
		// bytes early to leave out the CRC.
		data.skip(data.readUnsignedByte());
		int tableId = data.readUnsignedByte();
		int sectionEnd = (data.readUnsignedShort() & 0x0FFF) + data.position - 4;
		if (tableId == 0) {
			// Skips the transport stream id, the version and the two section numbers to reach the
			// program loop.
			data.skip(5);
			while (data.position + 4 <= sectionEnd) {
				int program = data.readUnsignedShort();
				int pid = data.readUnsignedShort() & 0x1FFF;
				// Program 0 points to the network PID rather than a PMT, so it is passed over.
				if (program != 0) {
					_pmtPid = pid;
					break;
				}
			}
		} else if (tableId == 2) {
			// Seven bytes cover program number, version, section numbers and PCR PID; then
			// program_info_length bytes of descriptors are skipped.
			data.skip(7);
			data.skip(data.readUnsignedShort() & 0x0FFF);
			// Clearing both PIDs means a stream dropped from a new PMT no longer matches.
			_videoPid = _audioPid = -1;
			while (data.position + 5 <= sectionEnd) {
				int streamType = data.readUnsignedByte();
				int pid = data.readUnsignedShort() & 0x1FFF;
				data.skip(data.readUnsignedShort() & 0x0FFF);
				// Other stream types are skipped, and when several streams share a type the last
				// one listed wins.
				if (streamType == STREAM_TYPE_H264) {
					_videoPid = pid;
				} else if (streamType == STREAM_TYPE_AAC) {
					_audioPid = pid;
				}
			}
		}
	}

	/**
	 * A whole PES: its PTS, then one video access unit or the ADTS frames it holds.
	 */
	private void readPES(int track, ExtractorByteBuffer pes) throws IOException {
		if (pes == null) {
			return;
		}
		int size = pes.position;
		pes.setPosition(0);
		// The 9-byte minimum covers the 00 00 01 start code, the stream id, the length, the two
		// flag bytes and the header length.
		if (size < 9 || pes.readUnsignedShort() != 0 || pes.readUnsignedByte() != 1) {
			throw new IOException("PES start code missing");
		}
		pes.skip(4);
		boolean hasPts = (pes.readUnsignedByte() & 0x80) != 0;
		int headerLength = pes.readUnsignedByte();
		ArrayList<SampleHolder> samples = track == TRACK_VIDEO ? _videoSamples : _audioSamples;
		// Without a PTS, the sample takes the time of the last sample of its track, or 0 when
		// there is none.
		long timeUs = samples.isEmpty() ? 0 : samples.get(samples.size() - 1).timeUs;
		if (hasPts) {
			// The 33-bit PTS is spread over 5 bytes with marker bits: 3 bits come from the first
			// byte and 15 from each 16-bit field once its low marker bit is dropped.
			long pts = ((long) (pes.readUnsignedByte() & 0x0E) << 29) | ((long) (pes.readUnsignedShort() >> 1) << 15) | (pes.readUnsignedShort() >> 1);
			timeUs = ptsToUs(pts);
		}
		// The payload starts after the 9 fixed bytes and the optional header fields.
		pes.setPosition(9 + headerLength);
		if (track == TRACK_VIDEO) {
			// Each video PES becomes one sample holding the whole access unit.
			SampleHolder sample = readSample(pes, size - pes.position);
			sample.timeUs = timeUs;
			readNALUnits(sample);
			_videoSamples.add(sample);
		} else {
			readADTSFrames(pes, size, timeUs);
		}
	}

	/**
	 * 90 kHz PTS to us. A PTS more than half the 33-bit range below the last one has wrapped.
	 */
	private long ptsToUs(long pts) {
		// For example, with a last PTS of 8589930000 and a new raw PTS of 1000, the new value is
		// more than 2^32 below the last, so 2^33 is added. That gives 8589935592 and a time that
		// keeps rising.
		pts += _ptsWrapOffset;
		if (_lastPts != -1 && pts < _lastPts - (1L << 32)) {
			_ptsWrapOffset += 1L << 33;
			pts += 1L << 33;
		}
		_lastPts = pts;
		// Multiplying before dividing keeps precision; for example, 90000 ticks give 1000000 us.
		return pts * 100 / 9;
	}

	private SampleHolder readSample(ExtractorByteBuffer data, int size) {
		SampleHolder sample = new SampleHolder(false);
		sample.data = ByteBuffer.allocate(size);
		// flip makes the filled bytes readable from position 0, as readSampleData expects.
		sample.size = data.readBytes(sample.data, size);
		sample.data.flip();
		return sample;
	}

	/**
	 * Takes the SPS and PPS (with a 4-byte start code, as
	 * NALSPSParser and the codec want them) into the video format.
	 */
	private void readNALUnits(SampleHolder sample) {
		byte[] au = sample.data.array();
		byte[] sps = null, pps = null;
		// Scans for 3-byte start codes, where NAL type 7 is the SPS and type 8 the PPS; a later
		// unit of either type overrides an earlier one.
		for (int i = 0; i + 3 < sample.size; i++) {
			if (au[i] != 0 || au[i + 1] != 0 || au[i + 2] != 1) {
				continue;
			}
			int type = au[i + 3] & 0x1F;
			if (type == 7) {
				sps = nalUnit(au, i + 3, sample.size);
			} else if (type == 8) {
				pps = nalUnit(au, i + 3, sample.size);
			}
		}
		// A new format is built only when both units are found; otherwise the previous video
		// format stands.
		if (sps != null && pps != null) {
			NALSPSParser parser = new NALSPSParser();
			parser.parse(sps, sps.length);
			_videoFormat = MediaFormat.createVideoFormat("video/avc", parser.getWidth(), parser.getHeight());
			_videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
			_videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
			// The maximum input size is one YUV 4:2:0 frame; for example, 1280 x 720 gives 1382400
			// bytes.
			_videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, parser.getWidth() * parser.getHeight() * 3 / 2);
		}
	}

	private static byte[] nalUnit(byte[] au, int start, int size) {
		int end = start;
		// Runs to the next 3-byte start code or to the end of the access unit.
		while (end + 2 < size && !(au[end] == 0 && au[end + 1] == 0 && au[end + 2] == 1)) {
			end++;
		}
		// Without another start code the unit runs to the end; before a start code, a preceding
		// zero is the first byte of a 4-byte start code and is left out.
		if (end + 2 >= size) {
			end = size;
		} else if (au[end - 1] == 0) {
			end--;
		}
		// The result begins with 00 00 00 01; new arrays start zeroed, so only the fourth byte
		// needs setting.
		byte[] nal = new byte[4 + end - start];
		nal[3] = 1;
		System.arraycopy(au, start, nal, 4, end - start);
		return nal;
	}

	/**
	 * Splits ADTS frames into AAC samples without their headers. Frames after the first of a PES
	 * follow its PTS at 1024 samples each; raw AAC (timeUs -1) counts its own clock.
	 */
	private void readADTSFrames(ExtractorByteBuffer data, int end, long timeUs) throws IOException {
		for (int frame = 0; data.position + 7 <= end; frame++) {
			int start = data.position;
			int header = data.readUnsignedShort();
			int profileRate = data.readUnsignedByte();
			int channelsLength = data.readUnsignedByte();
			// The 13-bit frame length takes 2 bits from the fourth header byte and 11 from the
			// next two bytes.
			int frameLength = ((channelsLength & 0x03) << 11) | (data.readUnsignedShort() >> 5);
			int rateIndex = (profileRate >> 2) & 0x0F;
			int channels = ((profileRate & 0x01) << 2) | (channelsLength >> 6);
			// The header is 7 bytes, or 9 when protection_absent is 0 and a CRC follows.
			data.setPosition(start + ((header & 0x01) != 0 ? 7 : 9));
			// A bad sync, an unknown rate index, a length shorter than the header or a frame
			// running past end throws, which fails the whole segment.
			if ((header & 0xFFF6) != 0xFFF0 || rateIndex >= SAMPLE_RATES.length
					|| data.position > start + frameLength || start + frameLength > end) {
				throw new IOException("Broken ADTS frame at " + start);
			}
			if (_audioFormat == null) {
				_sampleRate = SAMPLE_RATES[rateIndex];
				_audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", _sampleRate, channels);
				// AudioSpecificConfig: object type (ADTS profile + 1), rate index, channels.
				byte[] config = new byte[] { (byte) ((((profileRate >> 6) + 1) << 3) | (rateIndex >> 1)),
						(byte) (((rateIndex & 0x01) << 7) | (channels << 3)) };
				// For AAC LC (profile field 1) at 44100 Hz (index 4) in stereo, the two config
				// bytes are 0x12 and 0x10.
				_audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(config));
				_audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
			}
			SampleHolder sample = readSample(data, start + frameLength - data.position);
			// Within a PES, frame n lies n * 1024 samples after the PTS; for example, at 48000 Hz
			// frame 2 is 42666 us later.
			sample.timeUs = timeUs == -1 ? nextRawAACTime() : timeUs + frame * AAC_FRAME_SAMPLES * 1000000L / _sampleRate;
			_audioSamples.add(sample);
		}
	}

	private long nextRawAACTime() {
		// The post-increment puts the first frame after a reset at 0.
		return _rawAACFrames++ * AAC_FRAME_SAMPLES * 1000000L / _sampleRate;
	}
}
