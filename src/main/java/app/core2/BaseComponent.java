/*
 * Root abstract type with no members and no behavior of its own.
 */
package app.core2;

public abstract class BaseComponent {
}
