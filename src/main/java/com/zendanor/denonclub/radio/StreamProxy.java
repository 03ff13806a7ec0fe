package com.zendanor.denonclub.radio;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import android.util.Log;

/**
 * A local HTTP relay on 127.0.0.1. A request for http://127.0.0.1:<port>/<stream url> is sent on
 * to <stream url>, and the reply is passed back byte for byte, except that a Shoutcast status
 * line "ICY 200 OK" is rewritten as "HTTP/1.0 200 OK" so that players that only speak HTTP can
 * take it.
 */
public class StreamProxy implements Runnable {

	private static final String TAG = "StreamProxy";
	private static final int TIMEOUT = 15000;

	private int port = 0;
	private ServerSocket socket;
	private Thread thread;

	/**
	 * Opens the listening socket on a free port of the loopback address.
	 */
	public void init() {
		try {
			// Port 0 lets the system pick a free port. Binding to loopback means only this device
			// can connect.
			socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			// If init failed, getPort() stays 0 and start() refuses to run.
			port = socket.getLocalPort();
			Log.d(TAG, "port " + port + " obtained");
		} catch (IOException e) {
			Log.e(TAG, "Error initializing server", e);
		}
	}

	/**
	 * Starts accepting clients on a thread of its own.
	 */
	public void start() {
		if (socket == null) {
			Log.e(TAG, "Cannot start proxy; it has not been initialized.");
			return;
		}
		thread = new Thread(this, TAG);
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return port;
	}

	public void run() {
		Log.d(TAG, "running");
		// Accept errors are logged and the loop goes on. It ends only once the server socket is
		// closed.
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				Log.d(TAG, "client connected");
				// each client streams for as long as it listens, so each gets its own thread
				Thread relay = new Thread(new Runnable() {
					public void run() {
						processRequest(client);
					}
				}, TAG + "-relay");
				relay.setDaemon(true);
				relay.start();
			} catch (IOException e) {
				Log.e(TAG, "Error accepting client", e);
			}
		}
		Log.d(TAG, "Proxy interrupted. Shutting down.");
	}

	private void processRequest(Socket client) {
		Socket upstream = null;
		try {
			InputStream clientIn = new BufferedInputStream(client.getInputStream());
			String requestLine = readLine(clientIn);
			if (requestLine == null) {
				return;
			}
			// "GET /<stream url> HTTP/1.x"
			String[] parts = requestLine.split(" ");
			if (parts.length < 2 || !parts[1].startsWith("/")) {
				Log.e(TAG, "Bad request: " + requestLine);
				return;
			}
			String method = parts[0];
			// A malformed URL throws MalformedURLException, an IOException, which ends this relay
			// below.
			URL url = new URL(parts[1].substring(1));

			// the client's headers go along, except those naming the proxy's own connection
			List<String> headers = new ArrayList<String>();
			String line;
			while ((line = readLine(clientIn)) != null && line.length() > 0) {
				String lower = line.toLowerCase();
				if (!lower.startsWith("host:") && !lower.startsWith("connection:")) {
					headers.add(line);
				}
			}

			String host = url.getHost();
			int upstreamPort = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			String path = url.getFile();
			if (path.length() == 0) {
				path = "/";
			}
			if ("https".equalsIgnoreCase(url.getProtocol())) {
				upstream = SSLSocketFactory.getDefault().createSocket();
			} else {
				upstream = new Socket();
			}
			upstream.connect(new InetSocketAddress(host, upstreamPort), TIMEOUT);

			StringBuilder request = new StringBuilder();
			// Upstream is always asked for HTTP/1.0, so the reply comes unchunked and can be
			// passed through byte for byte.
			request.append(method).append(' ').append(path).append(" HTTP/1.0\r\n");
			request.append("Host: ").append(url.getPort() != -1 ? host + ":" + upstreamPort : host).append("\r\n");
			for (String header : headers) {
				request.append(header).append("\r\n");
			}
			request.append("Connection: close\r\n\r\n");
			OutputStream upstreamOut = upstream.getOutputStream();
			// ISO-8859-1 maps each char to one byte, the same charset readLine uses. Header bytes
			// therefore pass through unchanged.
			upstreamOut.write(request.toString().getBytes("ISO-8859-1"));
			upstreamOut.flush();

			InputStream upstreamIn = new BufferedInputStream(upstream.getInputStream());
			OutputStream clientOut = client.getOutputStream();

			String statusLine = readLine(upstreamIn);
			if (statusLine == null) {
				return;
			}
			if (statusLine.startsWith("ICY")) {
				// "ICY 200 OK" becomes "HTTP/1.0 200 OK"; only the first three characters are
				// replaced.
				statusLine = "HTTP/1.0" + statusLine.substring(3);
			}
			clientOut.write((statusLine + "\r\n").getBytes("ISO-8859-1"));

			// the headers and body follow unchanged
			byte[] buf = new byte[8192];
			int n;
			// Ends at upstream end of stream, or with an IOException when writing to the player
			// fails.
			while ((n = upstreamIn.read(buf)) != -1) {
				clientOut.write(buf, 0, n);
			}
			clientOut.flush();
		} catch (IOException e) {
			// the player closing its connection ends the relay this way too
			Log.d(TAG, "Relay ended: " + e);
		} finally {
			try {
				if (upstream != null) {
					upstream.close();
				}
				// The client socket is closed on every path, including a bad request.
				client.close();
			} catch (IOException e) {
				Log.e(TAG, "Error closing sockets", e);
			}
		}
	}

	// one line without its CR LF; null at end of stream (IcyStreamMeta2 reads headers with it too)
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Reading byte by byte takes nothing past the line. Callers must keep using the same
		// BufferedInputStream, whose read-ahead holds the body.
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		// A last line without LF is still returned. Only end of stream with nothing read gives
		// null. A bare CR LF gives "", which ends header loops.
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("ISO-8859-1");
	}
}
