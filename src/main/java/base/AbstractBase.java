/*
 * Abstract package-private type that adds nothing to the app.core2.BaseComponent it extends.
 */
package base;

abstract class AbstractBase extends app.core2.BaseComponent {}
