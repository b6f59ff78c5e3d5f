package galnetia;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public interface ResponseParser {

    /**
     * Takes and returns raw Lists, so element types go unchecked here.
     */
    List sanitize(List entries);

    String readBody(BufferedReader reader) throws IOException;

    ParsedEntry parseEntry(String entry);
}
