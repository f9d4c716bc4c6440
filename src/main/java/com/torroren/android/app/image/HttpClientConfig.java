package com.torroren.android.app.image;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import k.l_2;
import k.y;
import k.z;

public class HttpClientConfig
{

	/**
	 * These are mutable and read only in afterInject, so a new value affects only clients built
	 * after the change.
	 */
	public static int REQUEST_CONNECT_TIMEOUT = 10000;
	public static int REQUEST_WRITE_TIMEOUT = 10000;
	public static int REQUEST_READ_TIMEOUT = 30000;

	protected y okHttpClient;
	protected SSLContext sslContext;

	/**
	 * Values are passed in milliseconds: 10000 is 10 s and 30000 is 30 s. Each call replaces any
	 * previously built okHttpClient.
	 */
	public void afterInject()
	{
		y.b builder = new y.b();
		builder.c(REQUEST_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
		builder.i(REQUEST_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
		builder.g(REQUEST_READ_TIMEOUT, TimeUnit.MILLISECONDS);
		builder.d(new l_2());
		builder.f(Arrays.asList(z.HTTP_2, z.SPDY_3, z.HTTP_1_1));
		this.okHttpClient = builder.b();
	}
}
