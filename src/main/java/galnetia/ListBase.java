/*
 * Empty abstract class declaring only a public no-argument constructor.
 */
package galnetia;

public abstract class ListBase {

    public ListBase() {
    }
}
