package com.fenmero.app.contents;

/**
 * A registered contents: its version and the URI of its zip.
 */
public final class ContentsInfo
{
	public final long localVersion;
	public final String localContents;

	ContentsInfo(long localVersion, String localContents) {
		this.localVersion = localVersion;
		this.localContents = localContents;
	}
}
