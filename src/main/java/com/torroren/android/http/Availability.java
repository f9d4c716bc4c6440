package com.torroren.android.http;

/**
 * Tells whether the associated service is available.
 */
public interface Availability
{
	/**
	 * @return <code>true</code> if the service is available, <code>false</code> otherwise
	 */
	boolean isAvailable();
}
