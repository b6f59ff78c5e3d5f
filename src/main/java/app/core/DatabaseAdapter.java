/*
 * Subclass of ItemListFragment that adds nothing and inherits all its behavior.
 */
package app.core;

public class DatabaseAdapter extends ItemListFragment {
}
