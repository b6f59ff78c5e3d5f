/*
 * Empty abstract base class holding only a public no-argument constructor.
 */
package adservices;

public abstract class AdServicesBase {

    public AdServicesBase() {
    }
}
