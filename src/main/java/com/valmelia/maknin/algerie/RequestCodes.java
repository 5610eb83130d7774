package com.valmelia.maknin.algerie;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for pending intents, so that one does not replace another.
 */
public final class RequestCodes {
	
	private static final AtomicInteger last = new AtomicInteger(1000);
	
	private RequestCodes() {
	}
	
	public static int next() {
		// Starts at 1001 and is safe across threads; the count starts over with each process.
		return last.incrementAndGet();
	}
}
