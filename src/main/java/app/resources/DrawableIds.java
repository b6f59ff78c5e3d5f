/*
 * Thirteen int constants, all different from one another, kept in one class so other code can use
 * each number by name instead of writing it out.
 */
package app.resources;

/**
 * Being abstract only stops direct instances; the members are read statically.
 */
abstract public class DrawableIds {
	public static final int drawable1 = 2131165238;
	public static final int drawable2 = 2131165245;
	public static final int drawable3 = 2131165226;
	public static final int drawable4 = 2131165244;
	public static final int drawable5 = 2131166010;
	public static final int drawable6 = 2131165206;
	public static final int drawable7 = 2131165207;
	public static final int drawable8 = 2131166011;
	public static final int drawable9 = 2131165225;
	public static final int drawable10 = 2131166013;
	public static final int drawable11 = 2131165243;
	public static final int drawable12 = 2131166014;
	public static final int drawable13 = 2131165239;
}
