/*
 * Declares reading a response body from a BufferedReader, mapping one entry string to an FTPFile,
 * and transforming an entry list.
 */
package galnetia;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public interface ResponseParser {

    List sanitize(List entries);

    String readBody(BufferedReader reader) throws IOException;

    FTPFile parseEntry(String entry);
}
