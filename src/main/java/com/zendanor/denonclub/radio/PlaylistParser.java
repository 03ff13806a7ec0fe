package com.zendanor.denonclub.radio;

import java.util.List;

/**
 * A parsed playlist file: the stream URLs it lists, in file order.
 */
public interface PlaylistParser {

	/**
	 * Both parsers return their own list. A file with no entries gives an empty list.
	 */
	List<String> getUrls();
}
