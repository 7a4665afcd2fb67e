/*
 * Process-wide counter that hands out request codes.
 */
package com.mivorio.dev430593.app476307;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents and notifications, so an older PendingIntent with
 * equal intent is never returned with another track's extras.
 */
public class RequestCodes {

	/** Starts above the screens' own fixed request codes. */
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	/**
	 * Returns a code never returned before in this process, larger than the last one.
	 */
	public static int next() {
		// The increment is atomic, so concurrent callers never share a code. The first call gives
		// 1001, and a new process counts from 1000 again.
		return lastCode.incrementAndGet();
	}
}
