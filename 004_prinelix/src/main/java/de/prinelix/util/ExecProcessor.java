package de.prinelix.util;

/**
 * process result.
 */
public interface ExecProcessor {

    /**
     * Process Data from stdout.
     */
    void processNewInput(String input);

    /**
     * Process Data from stderr.
     */
    void processNewError(String error);

    /**
     * Handle exit code.
     */
    void processEnded(int exitCode);
}
