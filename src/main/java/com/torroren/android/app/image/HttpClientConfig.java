/*
 * Builds one OkHttp client with millisecond timeouts, a new connection pool and a preferred
 * protocol list, and stores it in okHttpClient, which stays null until afterInject has run.
 */
package com.torroren.android.app.image;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class HttpClientConfig
{

	/**
	 * These are static and mutable, so a change affects only clients built by later afterInject
	 * calls: connect and write allow 10 seconds, read allows 30.
	 */
	public static int REQUEST_CONNECT_TIMEOUT = 10000;
	public static int REQUEST_WRITE_TIMEOUT = 10000;
	public static int REQUEST_READ_TIMEOUT = 30000;

	protected OkHttpClient okHttpClient;
	protected SSLContext sslContext;

	public void afterInject()
	{
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(REQUEST_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
		builder.writeTimeout(REQUEST_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
		builder.readTimeout(REQUEST_READ_TIMEOUT, TimeUnit.MILLISECONDS);
		builder.connectionPool(new ConnectionPool());
		builder.protocols(Arrays.asList(Protocol.HTTP_2, Protocol.SPDY_3, Protocol.HTTP_1_1));
		this.okHttpClient = builder.build();
	}
}
