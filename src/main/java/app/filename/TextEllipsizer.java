/*
 * Shortens text longer than a limit by replacing its start, middle or end with one ellipsis
 * character, chosen by the type constant; text within the limit is returned unchanged and an
 * unknown type gives null.
 */
package app.filename;

public abstract class TextEllipsizer {
	
	public static final int ELLIPSIS_END = 3;
	public static final int ELLIPSIS_MIDDLE = 2;
	public static final int ELLIPSIS_START = 1;
	
	
	public static String ellipsize(String text, int length, int type) {
		if (text.length() <= length) {
			return text;
		}
		
		StringBuilder resultBuilder;
		
		// Generate text with ellipsis char "…"
		switch (type) {
		case ELLIPSIS_START: {
			resultBuilder = new StringBuilder("\u2026");
			// Keeps the last length minus 3 characters, so with the ellipsis the result is length
			// minus 2 long.
			resultBuilder.append(text.substring(text.length() - (length - 3)));
			break; 
		}
		case ELLIPSIS_MIDDLE: {
			// With length 20 the head keeps 7 characters and the tail 10, giving 18 characters in
			// all.
			int samePartLength = (length >> 1) - 3;
			resultBuilder = new StringBuilder(text.substring(0, samePartLength));
			resultBuilder.append("\u2026");
			resultBuilder.append(text.substring(text.length() - (length >> 1)));
			break;
		}
		case ELLIPSIS_END: {
			resultBuilder = new StringBuilder(text.substring(0, length - 3));
			resultBuilder.append("\u2026");
			break;
		}
		default:
			return null;
		}
		
		return resultBuilder.toString();
	}
}
