package de.prinelix.util;

/**
 * Calculate duration in ms.
 */

public final class Duration {

    private long _begin;
    private long _end;
    private String _comment;

    public Duration() {
        begin();
    }

    public Duration(String comment) {
        this();
        _comment = comment;
    }

    public void begin() {
        _begin = System.currentTimeMillis();
    }

    /**
     * Does not reset the start, so repeated calls measure from the same begin and return growing
     * values.
     */
    public long span() {
        _end = System.currentTimeMillis();
        return _end - _begin;
    }

    @Override
    public String toString() {
        // Calls span, so each toString also updates the end time.
        long duration = span();
        if (_comment == null) {
            return '(' + Long.toString(duration) + " ms)";
        } else {
            return _comment + " (" + Long.toString(duration) + " ms)";
        }
    }

}
