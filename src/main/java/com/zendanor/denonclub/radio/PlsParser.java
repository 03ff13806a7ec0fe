/*
 * Reads a PLS file as UTF-8, dropping byte order marks, and keeps each non-empty FileN value in
 * file order; other keys, such as TitleN, and lines without '=' are skipped.
 */
package com.zendanor.denonclub.radio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads a PLS playlist ([playlist], FileN=url, TitleN=..., LengthN=...): the FileN values are the
 * entries.
 */
public class PlsParser implements PlaylistParser {

	private final List<String> urls = new ArrayList<String>();

	public PlsParser(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.replace("\uFEFF", "").trim();
				int equals = line.indexOf('=');
				if (equals < 0) {
					continue;
				}
				String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
				String value = line.substring(equals + 1).trim();
				// FileN=<url>
				if (key.startsWith("file") && key.length() > 4 && isDigits(key.substring(4)) && value.length() > 0) {
					urls.add(value);
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Empty text counts as digits, so the caller first checks that the key is longer than "file".
	 */
	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public List<String> getUrls() {
		return urls;
	}
}
