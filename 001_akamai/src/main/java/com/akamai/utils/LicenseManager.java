/*
 * Checks a license string against the running app. It Base64-decodes the string, RSA-decrypts it
 * with the embedded public key, and accepts it only if the plaintext names this app's package and
 * an expiration not yet passed. checkLicense stores the parsed package and expiration, which the
 * two getters then return.
 */
package com.akamai.utils;

import android.content.Context;
import net.iharder.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseManager {
	private Date mExpirationDate;
	private String mPackageName;
	private final String mPublicKey="MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMSq0_b7hGrpyHdA7wvRfI1jSo_Lwbc5X4FqqMg_fr-oYxh7Hn5kV43Pu-twZdzjHLmpd2qV0y9rD_32gWujwFMCAwEAAQ==";
	private Context mContext;

	public LicenseManager(Context context)
	{
		mContext=context;
	}

	public boolean checkLicense(String license)
	{
		String sPackageName=mContext.getPackageName();
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("RSA");
			// The key and the license are decoded with the same Base64 options; a bad encoding
			// raises IOException and the check returns false.
			byte[] keyBytes= Base64.decode(mPublicKey, 16);
			X509EncodedKeySpec specPublic = new X509EncodedKeySpec(keyBytes);
			KeyFactory kf= KeyFactory.getInstance("RSA"); 
			PublicKey pubKey = kf.generatePublic(specPublic);
			byte[] decryptedBytes=null;
			cipher.init(Cipher.DECRYPT_MODE, pubKey);
			// Decrypting with the public key succeeds only for data encrypted with the matching
			// private key; other input typically fails with BadPaddingException, which returns
			// false.
			decryptedBytes = cipher.doFinal(Base64.decode(license, 16));
			String decryptedText = new String(decryptedBytes);
			// license format: packageName-expirationMillis-extra
			String[] params=decryptedText.split("-");
			// Exactly three dash-separated fields are needed; the third is never checked.
			if(params.length != 3){
				return false; 
			}
			// These are stored before the package and date checks, so after a false caused by a
			// mismatch or an expired date the getters still report the license's values; if
			// decryption or splitting fails, they keep the values from any earlier call.
			mPackageName=params[0];   
			mExpirationDate=new Date(Long.parseLong(params[1]));	
			Date currentDate= new Date();
			if(!sPackageName.equals(mPackageName))
				return false;
			// A license still passes at its exact expiration instant, since after is strict.
			if(currentDate.after(mExpirationDate))
				return false;    
			return true; 
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchPaddingException e) {  
			e.printStackTrace(); 
			return false; 
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return false;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return false;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getLicensePackageName()
	{
		return mPackageName;
	}

	public Date getLicenseExpirationDate()
	{
		return mExpirationDate;
	}
}
