/*
 * Declares one static method that does nothing when called.
 */
package app.core;

public abstract class ToastUtil {
	public static void noop() {
	}
}
