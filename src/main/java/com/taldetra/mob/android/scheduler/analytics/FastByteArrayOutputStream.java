/*
 * A ByteArrayOutputStream that starts at 512 bytes instead of the default 32 and grows as needed.
 */
package com.taldetra.mob.android.scheduler.analytics;

import java.io.ByteArrayOutputStream;

/**
 * The buffer that HttpUtils reads a response into.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

	public FastByteArrayOutputStream() {
		super(512);
	}
}
