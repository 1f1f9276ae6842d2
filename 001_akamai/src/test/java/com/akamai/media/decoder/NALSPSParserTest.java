/*
 * Checks that NALSPSParser finds the picture size in hand-built H.264 sequence parameter sets,
 * past high-profile chroma and scaling-list fields and with interlaced cropping.
 */
package com.akamai.media.decoder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** SPS NAL units written bit by bit (start code added here), as TSExtractor hands them over. */
public class NALSPSParserTest {

	static byte[] sps(String bits) {
		// Spaces only group fields; the appended 1 is the stop bit that ends the bit string.
		bits = bits.replace(" ", "") + "1";
		// Four start-code bytes plus the bits rounded up to whole bytes: 37 bits give 5 bytes, 9
		// in all, and unused trailing bits stay 0.
		byte[] nal = new byte[4 + (bits.length() + 7) / 8];
		nal[3] = 1;
		for (int i = 0; i < bits.length(); i++) {
			if (bits.charAt(i) == '1') {
				// Bits fill each byte from its most significant end: bit 9 sets 0x40 in the second
				// payload byte.
				nal[4 + i / 8] |= 0x80 >>> (i % 8);
			}
		}
		return nal;
	}

	static void assertSize(int width, int height, byte[] sps) {
		NALSPSParser parser = new NALSPSParser();
		// The whole array, start code included, is passed with its full length.
		parser.parse(sps, sps.length);
		assertEquals(width, parser.getWidth());
		assertEquals(height, parser.getHeight());
	}

	/** After the chroma fields: frame num 0, POC type 2, 1 ref frame, no gaps, 320x240, frame MBs, direct 8x8, no cropping. */
	static final String REST = "1 011 010 0 000010100 0001111 1 1 0";

	@Test
	public void readsTheSizeBehindScalingListsAndHigherProfiles() {
		// High (100): 4:2:0, 8 bits, a scaling matrix with only list 0, its deltas +4 and -12 ending it.
		assertSize(320, 240, sps("01100111 01100100 00000000 00011110 1 010 1 1 0 1 1 0001000 000011001 0000000 " + REST));
		// High 4:4:4 Predictive (244): 4:4:4 with separate planes off, a scaling matrix of 12 absent lists.
		assertSize(320, 240, sps("01100111 11110100 00000000 00011110 1 00100 0 1 1 0 1 000000000000 " + REST));
	}

	@Test
	public void readsTheSizeOfAnInterlacedStream() {
		// Main (77): 256 rows in 8 field-pair units, field MBs without adaptive frame/field, the bottom cropped by 2 units of 4 rows.
		assertSize(320, 248, sps("01100111 01001101 00000000 00011110 1 1 011 010 0 000010100 0001000 0 0 1 1 1 1 1 011"));
	}
}
