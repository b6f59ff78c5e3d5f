/*
 * Declares a closable, seekable byte reader whose read may throw SmbException.
 */
package com.galdenor.cdisplay.database;

import jcifs.smb.SmbException;

public interface NetBufferAccess {
    void close();

    int read(byte[] array, int offset, int length) throws SmbException;

    long seek(long offset, int code);
}
