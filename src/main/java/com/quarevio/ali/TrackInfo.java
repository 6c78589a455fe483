/*
 * Opens one file with MediaMetadataRetriever, copies five text tags and the cover's size into a
 * fresh TrackInfo, and releases the retriever on every path.
 */
package com.quarevio.ali;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file, read with MediaMetadataRetriever; a missing tag is "".
 */
final class TrackInfo {
	String artist, album, year, genre, name, cover;

	/** Throws when the file can't be read. */
	static TrackInfo read(String path) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			TrackInfo info = new TrackInfo();
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			info.name = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			byte[] picture = retriever.getEmbeddedPicture();
			// Only the cover's size is kept, as text: a 2048-byte picture gives "2048 bytes".
			info.cover = picture == null ? "" : picture.length + " bytes";
			return info;
		} catch (RuntimeException e) {
			// A runtime error from the retriever becomes an IOException whose message is the path.
			throw new IOException(path, e);
		} finally {
			retriever.release();
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}
}
