/*
 * Five int constants, all different, grouped for static use by name.
 */
package app.resources;

abstract public class StringIds {
	public static final int string1 = 2132017756;
	public static final int string2 = 2132017755;
	public static final int string3 = 2132017157;
	public static final int string4 = 2132017649;
	public static final int string5 = 2132017743;
}
