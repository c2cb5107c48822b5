/*
 * Holds one package's sent-byte count from the last two scans, so that subtracting the baseline
 * from the latest reading gives what it sent in between.
 */
package com.braroto.messagespyremover;

import android.content.Context;

/**
 * The bytes one package has sent, as read at the last two scans.
 */
public class AppTrafficRecord {

	public String packageName;
	public boolean active;

	private boolean updated = false;
	private long latestBytes;
	private long baselineBytes;

	public AppTrafficRecord(Context context, String label, String packageName) {
		this.packageName = packageName;
	}

	// The first reading sets both values. Each later one moves the previous reading into the
	// baseline, so the difference is what was sent since the previous scan.
	public void update(long txBytes) {
		// Readings of 1000 and then 1200 leave a baseline of 1000 and a latest value of 1200, a
		// difference of 200.
		baselineBytes = updated ? latestBytes : txBytes;
		latestBytes = txBytes;
		updated = true;
	}

	public long getLatestBytes() {
		return latestBytes;
	}

	public long getBaselineBytes() {
		return baselineBytes;
	}
}
