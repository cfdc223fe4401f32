/*
 * Encrypts and decrypts a whole file with AES/CBC, using a key derived from the current username
 * by KeyGenerator.getKeyForString. cipher reads the input file in full, encrypts it under an IV
 * that the cipher generates, and writes the IV and then the ciphertext, each with a length prefix.
 * decipher reads that same layout back, checks both lengths, and writes out the plaintext. A file
 * can therefore only be deciphered under the username that ciphered it.
 */
package pl.evrelia.mbook.cipher;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.evrelia.mbook.SplashActivity;
import pl.evrelia.mbook.macmillan.R;

public class TaskStateCipher {
	
	public static void cipher(String fileNameIn, String fileNameOut) throws Exception {
		String username = SplashActivity.getUsername();
		FileInputStream fis = new FileInputStream(fileNameIn);
		// The buffer is sized by available(), which is taken here as the length of the file.
		byte[] dataIn = new byte[fis.available()];
		fis.read(dataIn);
		fis.close();

		EncryptedAndIV eaIV = encrypt(dataIn,
				KeyGenerator.getKeyForString(username));

		FileOutputStream fos = new FileOutputStream(fileNameOut);
		DataOutputStream dos = new DataOutputStream(fos);
		// The layout is an int IV length, the IV bytes, an int data length, and the data bytes,
		// and decipher reads it in exactly this order.
		dos.writeInt(eaIV.iv.length);
		dos.write(eaIV.iv);
		dos.writeInt(eaIV.encryptedData.length);
		dos.write(eaIV.encryptedData);

		dos.close();
		fos.close();
	} 
	
	public static void decipher(Context context, String fileNameIn, String fileNameOut) throws Exception 
	{
		FileInputStream fis = new FileInputStream(fileNameIn);
		try {
			String username = SplashActivity.getUsername();
			DataInputStream dis = new DataInputStream(fis);

			int ivLength = dis.readInt();
			// Only a 16-byte IV, which is the AES block size, is accepted.
			if (ivLength == 16) {
				byte[] ivData = new byte[ivLength];
				dis.read(ivData);
				int dataLength = dis.readInt();
				// The stated length must equal the bytes left in the file, so a file with trailing
				// or missing data is rejected before decryption.
				if (dataLength == dis.available()) {
					byte[] data = new byte[dataLength];
					dis.read(data);
					byte[] output = TaskStateCipher.decrypt(
							KeyGenerator.getKeyForString(username), data, ivData);
					dis.close();
					fis.close();

					FileOutputStream fos = new FileOutputStream(fileNameOut);
					fos.write(output);
					fos.close();
				} else {
					throw new Exception("B\ufffd\ufffdd pliku !");
				}
			} else {
				throw new Exception("B\ufffd\ufffdd pliku!");
			}
		} catch (BadPaddingException e) {
			throw new Exception(context.getString(R.string.bad_padding_exception_message));
		} finally {
			fis.close();
		}
	}

	public static EncryptedAndIV encrypt(byte[] data, SecretKeySpec secretKey) {
		Cipher cipher;
		EncryptedAndIV result;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// No IV is passed, so the provider picks one, and it is read back with getIV so that
			// it can be stored with the data.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			byte[] ivBytes = cipher.getIV();
			byte[] encryptedData = cipher.doFinal(data);
			result = new EncryptedAndIV();
			result.encryptedData = encryptedData;
			result.iv = ivBytes;
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public static byte[] decrypt(SecretKeySpec secretKey, byte[] data,
			byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	static class EncryptedAndIV {
		byte[] encryptedData;
		byte[] iv;
	}
}
