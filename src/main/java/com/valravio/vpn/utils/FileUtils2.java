/*
 * Reads a text asset or a file fully into a String, line by line, appending '\n' after every line
 * including the last, so any line ending becomes a single '\n'. On an IOException both methods
 * print the stack trace and return whatever was read before the failure, so a missing file yields
 * an empty string rather than an error.
 */
package com.valravio.vpn.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils2 {

	public static String readAsset(Context context, String assetFile) {
		
		BufferedReader reader = null;
		StringBuilder  fileContent = new StringBuilder();
		
		try {
			
			// The asset is decoded as UTF-8, while readFile uses FileReader and therefore the
			// platform default charset.
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetFile), "UTF-8"));

			String line = null;
			while ((line = reader.readLine()) != null) {
				
				fileContent.append(line);
				fileContent.append('\n');
			}
		} catch (IOException e) {
			
			e.printStackTrace();
			
		} finally {

			if (reader != null) {
				
				try {
					
					reader.close();
					
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
		return fileContent.toString();
	}

	public static String readFile(File file) {

		BufferedReader reader   = null;
		StringBuilder  stringBuilder = new StringBuilder();
		
		try {
			
			reader = new BufferedReader(new FileReader(file));

			String line;
			while ((line = reader.readLine()) != null) {

				stringBuilder.append(line);
				stringBuilder.append('\n');
			}
		} catch (IOException e) {
			
			e.printStackTrace();
			
		} finally {

			if (reader != null) {
				
				try {

					reader.close();

				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
		return stringBuilder.toString();
	}
}
