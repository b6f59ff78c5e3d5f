/*
 * Fourteen int constants, all different from one another. Each is a compile-time constant, so
 * callers get its value copied in when they compile, and a changed value reaches them only after
 * they are recompiled.
 */
package app.resources;

 /**
  * Abstract, so new StyleIds() does not compile; access goes through the static fields.
  */
 abstract public class StyleIds {
	public static final int style1 = 2131951625;
	public static final int style2 = 2131951629;
	public static final int style3 = 2131951637;
	public static final int style4 = 2131951624;
	public static final int style5 = 2131951628;
	public static final int style6 = 2131951630;
	public static final int style7 = 2131951617;
	public static final int style8 = 2131951622;
	public static final int style9 = 2131951631;
	public static final int style10 = 2131951623;
	public static final int style11 = 2131951632;
	public static final int style12 = 2131951627;
	public static final int style13 = 2131951633;
	public static final int style14 = 2131951626;
}
