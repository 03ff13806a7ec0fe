package com.zendanor.denonclub.radio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an M3U (or extended M3U) playlist: every line that is not blank and not a '#' comment or
 * directive is an entry.
 */
public class M3uParser implements PlaylistParser {

	private final List<String> urls = new ArrayList<String>();

	public M3uParser(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// a UTF-8 byte order mark may start the file
				line = line.replace("\uFEFF", "").trim();
				// '#' covers #EXTM3U and #EXTINF lines. Entries are kept as written, relative
				// paths included.
				if (line.length() > 0 && !line.startsWith("#")) {
					urls.add(line);
				}
			}
		} finally {
			reader.close();
		}
	}

	public List<String> getUrls() {
		return urls;
	}
}
