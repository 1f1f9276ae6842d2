/*
 * Extracts profile, level and luma picture width and height from an H.264 sequence parameter set
 * held in a byte array. parse reads the fields in stream order. Every read goes through nextBits,
 * which advances the shared bit cursor currentOperatedOffset by the bits it consumed, and readUE
 * and SkipScalingList read from that same cursor, so fields must be read strictly in order. The
 * getters return the values left by the last parse, or zeros before any parse.
 */
package com.akamai.media.decoder;

public class NALSPSParser
{
	/**
     * current bit offset within the SPS data
     */
	private int currentOperatedOffset;

	// results
	private int m_profileID;
	private int m_levelID;
	private int m_picWidthSampleLuma;
	private int m_picHeightSampleLuma;

	public NALSPSParser()
	{
		currentOperatedOffset = 0;
	}

	public int getProfileId() {
		return m_profileID;
	}

	public int getLevelId() {
		return m_levelID;
	}

	public int getWidth() {
		return m_picWidthSampleLuma;
	}

	public int getHeight() {
		return m_picHeightSampleLuma;
	}

	/**
	 * Decodes from bit 40 using at most min(len, data.length) bytes. It always returns true: if
	 * the data ends early, reads return 0 and the results may stay zero or be only partly set.
	 */
	public boolean parse(byte[] data, int len) {
		m_profileID = 0;
		m_levelID  = 0;
		m_picWidthSampleLuma = 0;
		m_picHeightSampleLuma = 0;

		currentOperatedOffset = 32 + 8;

		int value;

		m_profileID = (short)nextBits(data, currentOperatedOffset, 8, len);
		// nextBits already moved the cursor to 48; this skips the next byte so the level is read
		// from bit 56.
		currentOperatedOffset += 8;
		m_levelID = (short)nextBits(data, currentOperatedOffset, 8, len);

		value = 0;

		// Exp-Golomb prefix: counts zero bits up to a one, and the call that reads that one also
		// moves past it. Past the end nextBits returns 0 without advancing, so the cap of 32 ends
		// the loop.
		for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

		// get the value

		int seq_parameter_set_id =  nextBits(data,
											 currentOperatedOffset,
											 value,
											 len);

		// Only these profile_idc values carry the chroma, bit depth and scaling matrix fields.
		if( m_profileID == 100  ||
			m_profileID == 110  ||
			m_profileID == 122  ||
			m_profileID == 144  ||
			m_profileID == 244  || m_profileID == 44  || m_profileID == 83  || m_profileID == 86  ||
			m_profileID == 118  || m_profileID == 128 || m_profileID == 138 || m_profileID == 139 ||
			m_profileID == 134  || m_profileID == 135)
		{
			for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

			// ue(v) decode: n leading zeros give (2^n - 1) plus an n-bit suffix, so bits 011 give
			// 1 + 1 = 2, and a lone 1 gives 0 because a zero-bit read returns 0.
			int chroma_format_idc = ((1<<value)-1) + nextBits(data, currentOperatedOffset, value, len);

			if( chroma_format_idc == 3 )
			{
				// Skips separate_colour_plane_flag, present only for chroma_format_idc 3.
				currentOperatedOffset ++;
			}

			value = 0;
			for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

			int bit_depth_luma_minus8 = nextBits(data, currentOperatedOffset, value, len);

			value = 0;
			for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

			int bit_depth_chroma_minus8 = nextBits(data, currentOperatedOffset, value, len);

			// Skips qpprime_y_zero_transform_bypass_flag.
			currentOperatedOffset ++;

			boolean scaling_matrix_flag = (0 != nextBits(data, currentOperatedOffset, 1, len));

			if(scaling_matrix_flag) {

				// The first six lists have 16 entries, the rest (two, or six for 4:4:4) 64.
				for( int i = 0; i < ((chroma_format_idc != 3) ? 8 : 12); i++ ) {

					// Per-list present flag; an absent list consumes no further bits.
					scaling_matrix_flag = (0 != nextBits(data, currentOperatedOffset, 1, len));

					if (scaling_matrix_flag) {

						if (i < 6)
							SkipScalingList( 16 , data, currentOperatedOffset, len);
						else
							SkipScalingList( 64 , data, currentOperatedOffset, len);
					}
				}
			}
		}

		value = 0;
		for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

		int log2_max_frame_num_minus4 = nextBits(data, currentOperatedOffset, value, len);

		value = 0;
		for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

		// Type 0 is followed by one ue field, type 1 by a flag, two fields and a counted list, and
		// type 2 by nothing.
		int pic_order_cnt_type = ((1<<value)-1) + nextBits(data, currentOperatedOffset, value, len);

		if(pic_order_cnt_type == 0) {

			value = 0;
			for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

			int log2_max_pic_order_cnt_lsb_minus4 = nextBits(data, currentOperatedOffset, value, len);

		} else if(pic_order_cnt_type == 1) {

			// Skips delta_pic_order_always_zero_flag.
			currentOperatedOffset ++;

			value = 0;
			for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

			int offset_for_non_ref_pic =  nextBits(data, currentOperatedOffset, value, len);

			value = 0;
			for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

			int offset_for_top_to_bottom_field = nextBits(data, currentOperatedOffset, value, len);

			value = 0;
			for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

			int num_ref_frames_in_pic_order_cnt_cycle = ((1<<value)-1) + nextBits(data, currentOperatedOffset, value, len);

			for( int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++ )
			{
				value = 0;
				for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

				int	offset_for_ref_frame = nextBits(data, currentOperatedOffset, value, len);
			}
		}

		value = 0;
		for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

		long max_num_ref_frames = nextBits(data, currentOperatedOffset, value, len);

		value = 0;

		// Skips gaps_in_frame_num_value_allowed_flag.
		currentOperatedOffset ++;

		// read pic_width_in_mbs_minus1

		value = 0;
		for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 128; value ++) ;

		int pic_width_in_mbs_minus1 = ((int)(1L<<value)-1) + nextBits(data, currentOperatedOffset, value, len);

		// Width counts 16-pixel macroblocks: pic_width_in_mbs_minus1 = 119 gives 120 * 16 = 1920.
		m_picWidthSampleLuma = (short)((1 + pic_width_in_mbs_minus1) << 4);

		value = 0;
		for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 128; value ++) ;

		int pic_height_in_map_units_minus1 = ((int)(1L<<value)-1) + nextBits(data, currentOperatedOffset, value, len);

		boolean frame_mbs_only_flag = (0 != nextBits(data, currentOperatedOffset, 1, len));

		// An interlaced SPS counts its height in pairs of field rows and carries
		// mb_adaptive_frame_field_flag, which is skipped.
		int frame_height_factor = frame_mbs_only_flag ? 1 : 2;
		if (!frame_mbs_only_flag)
			currentOperatedOffset ++;
		{

			 // E.g. 67 with frame_mbs_only_flag set gives 68 rows, 68 * 16 = 1088 before cropping.
			 pic_height_in_map_units_minus1 = frame_height_factor * (1 + pic_height_in_map_units_minus1);
			 m_picHeightSampleLuma = pic_height_in_map_units_minus1 << 4;

			 // Skips direct_8x8_inference_flag; the frame cropping offsets count 2 pixels each, and
			 // the vertical ones twice that in an interlaced SPS.
			 currentOperatedOffset ++;
			 // frame_cropping_flag; offsets are read left, right, top, bottom, so each sum pairs
			 // consecutive reads. Offsets 0, 0, 0, 4 turn 1088 into 1088 - 2 * 1 * 4 = 1080.
			 if (0 != nextBits(data, currentOperatedOffset, 1, len)) {
			   m_picWidthSampleLuma -= 2 * (readUE(data, len) + readUE(data, len));
			   m_picHeightSampleLuma -= 2 * frame_height_factor * (readUE(data, len) + readUE(data, len));
			 }
		}

		return true;
	}

	private int readUE(byte[] data, int len)
	{
		int value;
		for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;
		return ((1<<value)-1) + nextBits(data, currentOperatedOffset, value, len);
	}

	/**
	 * Reads 1 to 32 bits, most significant first, and advances the cursor by bitNum. Returns 0
	 * without moving the cursor if bitNum is outside that range or the read would pass the byte
	 * limit.
	 */
	private int nextBits(byte[] data, int bitOffset, int bitNum, int limitInBytes)
	{
		int limitBit = Math.min(limitInBytes, data.length) << 3;
		int result = 0;

		if (bitNum == 0 || bitNum < 0) {
			return result;
		}

		if (bitNum > 32) {
			return result;
		}

		if (bitOffset > limitBit) {
			return result;
		}

		if (bitOffset + bitNum > limitBit) {
			return result;
		}

		int skipByteNum = bitOffset >>> 3;
		int skipBits = (bitOffset % 8);

		// The byte is sign-extended, but only the 0x80 bit is tested after each shift, so the
		// upper bits never matter.
		long src = data[skipByteNum];
		src <<= skipBits;
		int leftBits = 8 - skipBits;

		for (int i = 0; i < bitNum; i++) {
			result <<= 1;
			if ((src & 0x80) != 0) {
				result |= 0x00001;
			}
			src <<= 1;

			leftBits--;

			// Loads a new byte only when bits remain, so a read ending on a byte boundary never
			// touches the next byte.
			if (0 == leftBits && i + 1 < bitNum) {
				skipByteNum++;
				src = data[skipByteNum];
				leftBits = 8;
			}
		}

		bitOffset += bitNum;
		currentOperatedOffset += bitNum;

		return result;
	}

	/**
	 * Consumes one scaling list by decoding each signed delta; once nextScale reaches 0 the
	 * remaining entries read no bits.
	 */
	private void SkipScalingList(int size, byte[] data, int bitOffset, int len)
	{
		int lastScale = 8;

		int nextScale = 8;

		int deltaScale = 0;

		for (int index = 0; index < size; index ++) {

			if (nextScale != 0) {

				int value = 0;

				for (value=0;  nextBits(data, currentOperatedOffset, 1, len) == 0 && value < 32; value ++) ;

				deltaScale = ((1<<value)-1) + nextBits(data, currentOperatedOffset, value, len);

				// Signed mapping of code k: odd k gives k/2 + 1, even k gives -(k/2); k = 1, 2, 3
				// give 1, -1, 2.
				int multi = (((deltaScale & 1) != 0) ? 1 : (-1));

				int left = deltaScale % 2;

				if (0 == left) {

					deltaScale = multi * (deltaScale >> 1);

				} else {

					deltaScale = (deltaScale / 2) + 1;
					deltaScale = multi * deltaScale;
				}

				// Wraps into 0..255; lastScale 8 with delta -8 gives 0 and ends reading for this
				// list.
				nextScale = (lastScale + deltaScale + 256) % 256;
			}

			lastScale = (nextScale == 0) ? lastScale : nextScale ;
		}
	}
}
