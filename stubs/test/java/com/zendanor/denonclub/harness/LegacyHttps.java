package com.zendanor.denonclub.harness;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The platform's https for the code's Apache DefaultHttpClient. On a device the platform's own
 * Apache client carries its TLS socket factory. Here the client is the real httpclient 4.5, but
 * Robolectric's android-all holds the platform's older org.apache.http.conn.ssl.SSLSocketFactory,
 * which wins in the sandbox and is not the SchemeSocketFactory httpclient 4.5 calls, so every
 * https request failed. This gives DefaultHttpClient's default scheme registry an https scheme
 * over the JDK's TLS (its trust store holds the stand-in's certificate).
 */
@Implements(className = "org.apache.http.impl.conn.SchemeRegistryFactory", isInAndroidSdk = false)
public class LegacyHttps {

	@Implementation
	protected static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		// Unlike httpclient's own SSLSocketFactory, this factory never checks the certificate's
		// host name against the host after the handshake.
		registry.register(new Scheme("https", 443, new Tls()));
		return registry;
	}

	static final class Tls implements SchemeLayeredSocketFactory {
		private final javax.net.ssl.SSLSocketFactory jdk = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();

		@Override
		public Socket createSocket(HttpParams params) throws IOException {
			return jdk.createSocket();
		}

		@Override
		public Socket connectSocket(Socket sock, InetSocketAddress remote, InetSocketAddress local, HttpParams params)
				throws IOException {
			Socket s = sock != null ? sock : createSocket(params);
			if (local != null) s.bind(local);
			s.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			s.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			if (s instanceof SSLSocket) ((SSLSocket) s).startHandshake();
			return s;
		}

		@Override
		public boolean isSecure(Socket sock) {
			return true;
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
			SSLSocket s = (SSLSocket) jdk.createSocket(socket, target, port, true);
			s.startHandshake();
			return s;
		}
	}
}
