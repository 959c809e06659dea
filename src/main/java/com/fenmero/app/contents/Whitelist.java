package com.fenmero.app.contents;

/**
 * Tells which URLs a web contents may use.
 */
public interface Whitelist
{
	boolean isAllowed(String url, String type);

	boolean isAllowedFor(String url, String type, String urlType);
}
