package com.zendanor.denonclub.radio;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import android.util.Log;

/**
 * Reads the current song of an ICY (Shoutcast/Icecast) stream. refreshMeta() asks the stream for
 * metadata ("Icy-MetaData: 1"), skips icy-metaint bytes of audio and reads the metadata block
 * that follows; StreamTitle='Artist - Title' gives the artist and the title.
 *
 * The request goes over a plain socket, because Shoutcast servers answer with the status line
 * "ICY 200 OK", which HttpURLConnection does not take.
 */
public class IcyStreamMeta2 {

	private static final String TAG = "IcyStreamMeta2";
	private static final int TIMEOUT = 10000;
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

	private final URL streamUrl;
	private String artist;
	private String title;

	public IcyStreamMeta2(URL streamUrl) {
		this.streamUrl = streamUrl;
	}

	/**
	 * Fetches the metadata once. Afterwards getArtist() and getTitle() give its parts, or null
	 * when the stream sent no StreamTitle.
	 */
	public void refreshMeta() throws IOException {
		artist = null;
		title = null;
		if (streamUrl == null) {
			throw new IOException("No stream URL");
		}

		String host = streamUrl.getHost();
		// getPort() is -1 when the URL names no port. In that case the scheme's default is used
		// (80 for http, 443 for https).
		int port = streamUrl.getPort() != -1 ? streamUrl.getPort() : streamUrl.getDefaultPort();
		String path = streamUrl.getFile();
		if (path.length() == 0) {
			path = "/";
		}

		Socket socket;
		if ("https".equalsIgnoreCase(streamUrl.getProtocol())) {
			socket = SSLSocketFactory.getDefault().createSocket();
		} else {
			socket = new Socket();
		}
		try {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);

			// The Host header carries the port only when the URL spelled one out.
			String hostHeader = streamUrl.getPort() != -1 ? host + ":" + port : host;
			// With HTTP/1.0 and Connection: close, the reply is not chunked. That lets the audio
			// bytes be counted exactly up to the metadata block.
			String request = "GET " + path + " HTTP/1.0\r\n"
					+ "Host: " + hostHeader + "\r\n"
					+ "Icy-MetaData: 1\r\n"
					+ "Connection: close\r\n"
					+ "\r\n";
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes("ISO-8859-1"));
			out.flush();

			InputStream in = new BufferedInputStream(socket.getInputStream());

			// "HTTP/1.x 200 OK" or "ICY 200 OK"
			String statusLine = StreamProxy.readLine(in);
			// A null status line, from a connection closed at once, becomes an empty array and
			// fails the check below.
			String[] status = statusLine == null ? new String[0] : statusLine.trim().split("\\s+");
			if (status.length < 2 || !(status[0].startsWith("HTTP/") || status[0].equals("ICY")) || !status[1].equals("200")) {
				throw new IOException("Unexpected reply: " + statusLine);
			}

			int metaint = -1;
			String line;
			// Headers end at the first empty line or at end of stream. If no icy-metaint header
			// arrives, metaint stays -1.
			while ((line = StreamProxy.readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("icy-metaint")) {
					try {
						metaint = Integer.parseInt(line.substring(colon + 1).trim());
					} catch (NumberFormatException e) {
						throw new IOException("Bad icy-metaint: " + line);
					}
				}
			}
			if (metaint <= 0) {
				throw new IOException("Stream sends no icy-metaint");
			}

			// The first metadata block follows exactly metaint bytes of audio.
			skipFully(in, metaint);
			// The length byte counts 16-byte units. A 3 gives 48 bytes, and a 0 gives an empty
			// block and no title.
			int length = in.read();
			if (length < 0) {
				throw new EOFException();
			}
			// The length is 0..255, so the block is at most 4080 bytes.
			byte[] block = new byte[length * 16];
			readFully(in, block);

			// the block is padded with NULs
			int end = 0;
			while (end < block.length && block[end] != 0) {
				end++;
			}
			parseMetadata(decode(block, end));
		} finally {
			socket.close();
		}
	}

	public String getArtist() throws IOException {
		return artist;
	}

	public String getTitle() throws IOException {
		return title;
	}

	/**
	 * The reluctant match stops at the first "';", so a title containing "';" is cut there.
	 */
	private void parseMetadata(String metadata) {
		Matcher m = STREAM_TITLE.matcher(metadata);
		if (!m.find()) {
			return;
		}
		String streamTitle = m.group(1).trim();
		if (streamTitle.length() == 0) {
			return;
		}
		// Only the first " - " splits. "A - B - C" gives artist "A" and title "B - C".
		int split = streamTitle.indexOf(" - ");
		if (split >= 0) {
			artist = streamTitle.substring(0, split).trim();
			title = streamTitle.substring(split + 3).trim();
		} else {
			// no separator: the whole text is the title
			artist = "";
			title = streamTitle;
		}
		Log.i(TAG, "StreamTitle: " + streamTitle);
	}

	// UTF-8 when the bytes are valid UTF-8, otherwise ISO-8859-1 (common on Shoutcast servers)
	private static String decode(byte[] bytes, int length) throws IOException {
		try {
			return Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes, 0, length)).toString();
		} catch (CharacterCodingException e) {
			// ISO-8859-1 maps every byte to a character, so this fallback cannot fail.
			return new String(bytes, 0, length, "ISO-8859-1");
		}
	}

	private static void skipFully(InputStream in, int count) throws IOException {
		byte[] buf = new byte[8192];
		while (count > 0) {
			// read() may return fewer bytes than asked, so the loop runs until count bytes are
			// consumed.
			int n = in.read(buf, 0, Math.min(buf.length, count));
			if (n == -1) {
				throw new EOFException();
			}
			count -= n;
		}
	}

	private static void readFully(InputStream in, byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = in.read(buf, off, buf.length - off);
			if (n == -1) {
				throw new EOFException();
			}
			off += n;
		}
	}
}
