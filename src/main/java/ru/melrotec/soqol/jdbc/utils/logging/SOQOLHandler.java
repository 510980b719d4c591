/*
 * A java.util.logging FileHandler subtype whose constructors pass the log-file pattern, size
 * limit, file count and append flag straight to FileHandler. SOQOLLogging builds it with the
 * four-argument form and uses its class name as the prefix of its property keys.
 */
package ru.melrotec.soqol.jdbc.utils.logging;

import java.io.IOException;
import java.util.logging.FileHandler;

public class SOQOLHandler extends FileHandler {

    public SOQOLHandler() throws IOException, SecurityException {
    }

    public SOQOLHandler(String pattern) throws IOException, SecurityException {
        super(pattern);
    }

    public SOQOLHandler(String pattern, boolean append) throws IOException, SecurityException {
        super(pattern, append);
    }

    public SOQOLHandler(String pattern, int limit, int count) throws IOException, SecurityException {
        super(pattern, limit, count);
    }

    public SOQOLHandler(String pattern, int limit, int count, boolean append) throws IOException, SecurityException {
        super(pattern, limit, count, append);
    }

}
