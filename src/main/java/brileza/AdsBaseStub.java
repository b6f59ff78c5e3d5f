/*
 * Empty abstract class with nothing but a public no-argument constructor.
 */
package brileza;

public abstract class AdsBaseStub {

    public AdsBaseStub() {
    }
}
