/*
 * Decrypts a bundled asset with a DES key deserialized from another asset, writes the plaintext to
 * a file, then reads that file back and returns its bytes as a UTF-8 string. Every asset read goes
 * through the static context, so setContext must run before decryptAsset. Failures reading the
 * key, building the cipher or decrypting are printed and rethrown as RuntimeException. A failed
 * read-back only prints a stack trace and returns an empty string.
 */
package com.dorverel.app;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;

import org.apache.http.util.EncodingUtils;

public final class AssetDecrypter {
	private static Context context = null;

	public static String decryptAsset(String keystorePath, String assetPath, String targetPath) {

		SecretKey key = null;
		try {
			// The key asset must hold a single Java-serialized SecretKey object; anything else
			// fails the cast and is wrapped in a RuntimeException.
			ObjectInputStream object = new ObjectInputStream(context.getResources().getAssets().open(keystorePath));
			key = (SecretKey) object.readObject();
			object.close();
		} catch (FileNotFoundException e) {
			System.out.println("Error when read keyFile");
			throw new RuntimeException(e);
		} catch (Exception e) {
			System.out.println("error when read the keyFile");
			throw new RuntimeException(e);
		}

		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
		} catch (Exception e) {
			System.out.println("Error when create the cipher");
			throw new RuntimeException(e);
		}
		
		File transformedFile_tmp = new File(targetPath);
        String tempFileName = transformedFile_tmp.getName();
        String tempFilePath = "";//临时文件(明文)
        boolean fileExeute = transformedFile_tmp.exists();  
        // When targetPath names no existing file, the plaintext goes to a file of the same name in
        // a down folder under external storage, and that folder is created if needed;
        // createNewFile returning false only logs.
        if( !fileExeute ){//如果文件不存在
        	File file = Environment.getExternalStorageDirectory();  
        	tempFilePath = file.getAbsolutePath()+"/down/";//生成资源文件夹
        	File transformedTempFile = new File(tempFilePath); 
            if( !transformedTempFile.exists() ){  
            	transformedTempFile.mkdirs(); 
            }
            tempFilePath = transformedTempFile.getAbsolutePath()+"/"+tempFileName;
            File tempFile = new File(tempFilePath);
            try {
				if (tempFile.createNewFile()) {
				} else {
					System.out.println("File already exists"); 
				}
			} catch (IOException e) {
				System.out.println(e);
			}  
        }
		
		try {
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
					new FileOutputStream(tempFilePath));
			CipherInputStream cipherInputStream = new CipherInputStream(
					new BufferedInputStream(context.getResources().getAssets().open(assetPath.substring(1,assetPath.length()))),
					cipher);//参数substring(1,assetPath.length())用于去掉资源文件名前的“/”
			DataInputStream dataInputStream = new DataInputStream(
					cipherInputStream);
			int i = 0, b = assetPath.length();

			// CipherInputStream decrypts as it is read, one byte per call, until it returns -1 at
			// the end of the asset; closing it also closes the wrapped asset stream.
			while ((i = cipherInputStream.read()) != -1) {
				bufferedOutputStream.write(i);
			}
			cipherInputStream.close();
			bufferedOutputStream.close();
		} catch (Exception e) {
			System.out.println("Error when encrypt the file");
			throw new RuntimeException(e);
		}
		
		String encryptContent = "";
		try {
			File f = new File(tempFilePath);
			FileInputStream in = new FileInputStream(f);  
		    // The buffer is sized from available() and filled by one read before it is decoded.
		    int size = in.available();  
		    byte[] buff = new byte[size]; 
		    in.read(buff);  
		    encryptContent = EncodingUtils.getString(buff, "UTF-8");
		    in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return encryptContent;
	}

	public static void setContext(Context context) {
		AssetDecrypter.context = context;
	}
}
