/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.galdenor.cdisplay.database;

public abstract class AbstractDocumentSource {}
