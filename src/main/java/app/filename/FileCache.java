package app.filename;

/**
 * Memory held by this package for reuse, given back when the system runs low.
 */
public class FileCache {
	/**
	 * Drops the pooled file name parsers; later parses create new ones.
	 */
	public static void trimCaches() {
		FileNameParser.pool.clear();
	}
}
