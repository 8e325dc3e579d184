/*
 * Builds an OkHttpClient with three settings. Its TLS layer uses a trust manager whose checks are
 * empty, its hostname verifier returns true, and an interceptor adds one precomputed Basic
 * Authorization header to each request. A new client, with its own SSLContext, is made on every
 * call.
 */
package com.belmevio.iom700ns.server;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * OkHttpClient for the server's self-signed certificate: it accepts any certificate and host name,
 * and sends user/password as HTTP Basic credentials on every request.
 */
public class UnsafeOkHttpClient {

	public static OkHttpClient getUnsafeOkHttpClient(String user, String password) {
		try {
			final X509TrustManager trustAll = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// The same trust manager is passed again to sslSocketFactory, which OkHttp requires
			// alongside a custom socket factory.
			sslContext.init(null, new TrustManager[] { trustAll }, new SecureRandom());

			// Encoded once per client as "Basic " followed by the base64 of user:password, then
			// reused for every request.
			final String credential = Credentials.basic(user, password);
			return new OkHttpClient.Builder()
					.sslSocketFactory(sslContext.getSocketFactory(), trustAll)
					.hostnameVerifier(new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					})
					.addInterceptor(new Interceptor() {
						@Override
						public Response intercept(Chain chain) throws IOException {
							// header replaces any Authorization value the request already carried.
							return chain.proceed(chain.request().newBuilder().header("Authorization", credential).build());
						}
					})
					.build();
		} catch (Exception e) {
			// Checked exceptions from the SSLContext setup are rethrown unchecked, so callers need
			// no try block.
			throw new RuntimeException(e);
		}
	}
}
