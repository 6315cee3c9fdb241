package es.zensavia.transport.util;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class f {

    /** The field at {@code index} of {@code line} split at {@code separator}, or null when there is none. */
    public static String a(String line, int index, String separator) throws IOException {
        String[] parts = StringUtils.splitPreserveAllTokens(line, separator);
        // Empty fields are kept: "a;;b" at index 1 gives "", and a null line gives null.
        return parts != null && index >= 0 && index < parts.length ? parts[index] : null;
    }
}
