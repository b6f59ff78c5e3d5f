/*
 * An abstract class with no members, usable only as a supertype.
 */
package state;

public abstract class BaseState {
}
