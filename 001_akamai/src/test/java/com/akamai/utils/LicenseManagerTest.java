/*
 * Makes LicenseManager.checkLicense refuse licence strings it cannot verify, and checks that a
 * refusal leaves no package name or expiry date set. Each test gets a new manager on Robolectric's
 * application.
 */
package com.akamai.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    private final LicenseManager manager = new LicenseManager(RuntimeEnvironment.getApplication());

    @Test
    public void refusesALicenceSignedWithAnotherKey() throws Exception {
        // Right format and package, far expiry, but not made with the embedded key's private half.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(512);
        KeyPair forger = generator.generateKeyPair();
        // The default "RSA" cipher pads with PKCS#1, which limits a 512-bit block to 53 bytes, so
        // doFinal succeeds only while the package name keeps the text within that.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, forger.getPrivate());
        String text = RuntimeEnvironment.getApplication().getPackageName() + "-" + Long.MAX_VALUE / 2 + "-x";
        String forged = Base64.getUrlEncoder().encodeToString(cipher.doFinal(text.getBytes()));

        assertFalse(manager.checkLicense(forged));
        assertNull(manager.getLicensePackageName());
        assertNull(manager.getLicenseExpirationDate());
    }

    @Test
    public void refusesMalformedAndEmptyLicences() {
        // Spaces and ! are not URL-safe Base64 characters, and the empty string holds no data at
        // all.
        assertFalse(manager.checkLicense("not a licence!"));
        assertFalse(manager.checkLicense(""));
    }
}
