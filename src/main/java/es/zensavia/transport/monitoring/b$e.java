package es.zensavia.transport.monitoring;

/**
 * Stand-in for the project's string decoder: the hidden strings stay undecoded, so it returns
 * its argument unchanged.
 */
public final class b$e {

    public static String i(String s) {
        // Returns its argument unchanged, null included, so callers get exactly what they pass.
        return s;
    }
}
