/*
 * Callback that receives a thread's read and written byte counts.
 */
package com.zoho.instrument;

public interface CallInterface {

	void addTx(long bytesWritten);

	void addRx(long bytesRead);
}
