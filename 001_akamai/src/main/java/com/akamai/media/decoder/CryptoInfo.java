package com.akamai.media.decoder;

/**
 * Encryption data of a sample. HLS segments reach the decoder already decrypted, so it stays empty.
 */
public class CryptoInfo {
}
