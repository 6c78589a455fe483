/*
 * Holds one track's metadata; path stays null until AudioLoader records the local file.
 */
package com.quarevio.ali;

/**
 * One track of a playlist. path is the local file once the cache holds it.
 */
final class AudioItem {
	String title;
	String url;
	String fileName;
	String description;
	String type;
	String path;

	AudioItem(String url, String title, String description, String type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
		this.fileName = url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
	}
}
