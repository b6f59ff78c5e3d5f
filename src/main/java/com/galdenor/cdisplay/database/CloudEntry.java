/*
 * Empty abstract base type; it declares no fields or methods.
 */
package com.galdenor.cdisplay.database;

public abstract class CloudEntry {
}
