package jp.dorravel.lib.payment.v3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.dorravel.lib.payment.common.Base64;
import jp.dorravel.lib.payment.common.Base64DecoderException;
import jp.dorravel.lib.payment.common.PurchaseLog;

public final class Security {
	public static String encrypt(final Context context, final String iv, final String data) {
		String encrypt = null;
		try {
			if (iv != null) {
				final byte[] keyBytes = Security.getSignatureHash(context);
				final byte[] ivBytes = iv.getBytes();

				final SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
				final IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);

				final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
				final byte[] encrypted = cipher.doFinal(data.getBytes());
				encrypt = Base64.encode(encrypted);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return encrypt;
	}

	/**
	 * Generates a PublicKey instance from a string containing the Base64-encoded public key.
	 * 
	 * @param base64PublicKey
	 *            Base64-encoded public key
	 * @throws IllegalArgumentException
	 *             if encodedPublicKey is invalid
	 */
	public static PublicKey decodePublicKey(final String base64PublicKey) {
		try {
			final byte[] decodedKey = Base64.decode(base64PublicKey);
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (final NoSuchAlgorithmException e) {
			// "RSA" is guaranteed to be available.
			throw new RuntimeException(e);
		} catch (final InvalidKeySpecException e) {
			PurchaseLog.error("Invalid key specification.");
			throw new IllegalArgumentException(e);
		} catch (final Base64DecoderException e) {
			PurchaseLog.error("base64 exception");
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Verifies that the data was signed with the given signature. Returns false when the data is null or the signature is empty.
	 * 
	 * @param base64PublicKey
	 *            the base64-encoded public key to use for verifying.
	 * @param signedData
	 *            the signed JSON string (signed, not encrypted)
	 * @param signature
	 *            the signature for the data, signed with the private key
	 */
	public static boolean verify(final String base64PublicKey, final String signedData, final String signature) {

		if (signedData == null) {
			return false;
		}
		boolean verified = false;
		if (!TextUtils.isEmpty(signature)) {
			final PublicKey key = Security.decodePublicKey(base64PublicKey);
			verified = Security.verifySignature(key, signedData, signature);
			if (!verified) {
				PurchaseLog.debug("signature mismatch");
				return verified;
			}
		} else {
			PurchaseLog.debug("signature is empty");
			verified = false;
		}
		return verified;
	}

	/**
	 * Verifies that the signature from the server matches the computed signature on the data. Returns true if the data is correctly signed.
	 * 
	 * @param publicKey
	 *            public key associated with the developer account
	 * @param signedData
	 *            signed data from server
	 * @param signature
	 *            server signature
	 * @return true if the data and signature match
	 */
	public static boolean verifySignature(final PublicKey publicKey, final String signedData, final String signature) {
		boolean result = false;
		try {

			final Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature))) {
				PurchaseLog.error("Signature verification failed.");
			} else {
				result = true;
			}
		} catch (final NoSuchAlgorithmException e) {
			PurchaseLog.error("No Such Algorithm");
		} catch (final InvalidKeyException e) {
			PurchaseLog.error("Invalid Key Exception");
		} catch (final SignatureException e) {
			PurchaseLog.error("signature exception");
		} catch (final Base64DecoderException e) {
			PurchaseLog.error("base64 exception");
		}
		return result;
	}

	public static String decrypt(final Context context, final String iv, final String data) {
		String decrypt = null;
		try {
			if (iv != null) {
				final byte[] keyBytes = Security.getSignatureHash(context);
				final byte[] ivBytes = iv.getBytes();

				final SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
				final IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);

				final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
				final byte[] decrypted = cipher.doFinal(Base64.decode(data));
				decrypt = new String(decrypted, "UTF-8");
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return decrypt;
	}

	public static byte[] getSignatureHash(final Context context) {
		byte[] digest = null;
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures.length >= 1) {
				final byte[] bytes = info.signatures[0].toCharsString().getBytes();
				try {
					final MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(bytes);
					digest = md.digest();
				} catch (final NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return digest;
	}

}
