package com.garbenia.metalk.core;

/**
 * Joins its parts into one string, in order; a null part gives "null", as with "+".
 * Each call builds its own string, so calls can be nested: sg.g(year, "-", sg.g(0, month)).
 */
public class StrGen {

    public static String G(String... parts) {
        return join(parts);
    }

    public String g(Object... parts) {
        return join(parts);
    }

    public String GenS(String... parts) {
        return join(parts);
    }

    /**
     * Holds nothing between calls, so there is nothing to free; kept for the owners that call it.
     */
    public void Release() {
    }

    private static String join(Object[] parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) sb.append(p);
        return sb.toString();
    }
}
