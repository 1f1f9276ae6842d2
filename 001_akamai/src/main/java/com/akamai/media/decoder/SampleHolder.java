/*
 * Carries one media sample between producer and decoder: its buffer, size, flags, timestamp in
 * microseconds, decode-only marker and crypto info, all as public fields.
 */
package com.akamai.media.decoder;

import java.nio.ByteBuffer;

public final class SampleHolder {

  public final CryptoInfo cryptoInfo = new CryptoInfo();
  public ByteBuffer data;
  public int size;
  public int flags;
  public long timeUs;
  public boolean decodeOnly;
  public final boolean allowDataBufferReplacement;
  public SampleHolder(boolean allowDataBufferReplacement) {
    this.allowDataBufferReplacement = allowDataBufferReplacement;
  }

}
