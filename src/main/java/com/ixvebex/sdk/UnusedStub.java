/*
 * Final class whose only constructor is private, so it cannot be subclassed or created from
 * outside.
 */
package com.ixvebex.sdk;

public final class UnusedStub {
	private UnusedStub(){}
}
