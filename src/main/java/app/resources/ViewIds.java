/*
 * Forty-five int constants, all different from one another and declared in no numeric order. Each
 * is a compile-time constant, so it can serve as a case label. Because no two values match, any
 * set of them can share one switch, whereas a repeated value would stop such a switch from
 * compiling. Callers keep the copies made when they were compiled.
 */
package app.resources;

/**
 * Abstract, so the class cannot be created with new; its fields are read as ViewIds.view1 and so
 * on.
 */
abstract public class ViewIds {
	public static final int view1 = 2131230768;
	public static final int view2 = 2131230776;
	public static final int view3 = 2131230820;
	public static final int view4 = 2131230782;
	/**
	 * This field breaks the viewN naming: there is no view5, so code must refer to it as
	 * ConstraintSystem.
	 */
	public static final int ConstraintSystem = 2131230809;
	public static final int view6 = 2131230788;
	public static final int view7 = 2131230765;
	public static final int view8 = 2131230771;
	public static final int view9 = 2131230832;
	public static final int view10 = 2131230777;
	public static final int view11 = 2131230831;
	public static final int view12 = 2131230811;
	public static final int view13 = 2131230822;
	public static final int view14 = 2131230837;
	public static final int view15 = 2131230827;
	public static final int view16 = 2131230785;
	public static final int view17 = 2131230812;
	public static final int view18 = 2131230825;
	public static final int view19 = 2131230761;
	public static final int view20 = 2131230813;
	public static final int view21 = 2131230763;
	public static final int view22 = 2131230828;
	public static final int view23 = 2131230798;
	public static final int view24 = 2131230787;
	public static final int view25 = 2131230791;
	public static final int view26 = 2131230835;
	public static final int view27 = 2131230778;
	public static final int view28 = 2131230764;
	public static final int view29 = 2131230826;
	public static final int view30 = 2131230838;
	public static final int view31 = 2131230819;
	public static final int view32 = 2131230780;
	public static final int view33 = 2131230836;
	public static final int view34 = 2131230834;
	public static final int view35 = 2131230792;
	public static final int view36 = 2131230821;
	public static final int view37 = 2131230810;
	public static final int view38 = 2131230823;
	public static final int view39 = 2131230830;
	public static final int view40 = 2131230824;
	public static final int view41 = 2131230770;
	public static final int view42 = 2131230781;
	public static final int view43 = 2131230833;
	public static final int view44 = 2131230769;
	public static final int view45 = 2131230790;
}
