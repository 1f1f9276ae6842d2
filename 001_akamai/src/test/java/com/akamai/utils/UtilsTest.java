/*
 * Exercises two Utils helpers: hex text from a ByteBuffer's remaining bytes, and a URL with its
 * host replaced by its IP address.
 */
package com.akamai.utils;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void eachByteFromTheBufferPositionGivesTwoHexDigits() {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {0x01, (byte) 0x80, 0x0a, (byte) 0xff});
        buffer.position(1);
        // From position 1, the bytes 0x80, 0x0a and 0xff give 800aff, lowercase and zero-padded,
        // and the buffer's position stays at 1.
        assertEquals("800aff", Utils.byteToHexString(buffer, 8));
        assertEquals(1, buffer.position());
    }

    @Test
    public void onlyTheHostIsReplacedByItsAddress() throws Exception {
        URL url = Utils.setIPasHost(new URL("http://localhost:8000/localhost/seg.ts?h=localhost"));
        assertEquals("/localhost/seg.ts?h=localhost", url.getFile());
        assertEquals(8000, url.getPort());
        // An IPv6 host comes back in brackets, in the full form that InetAddress prints.
        assertEquals("http://[0:0:0:0:0:0:0:1]:8000/a", Utils.setIPasHost(new URL("http://[::1]:8000/a")).toString());
    }
}
