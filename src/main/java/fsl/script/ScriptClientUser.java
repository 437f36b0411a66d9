/*
 * Callbacks through which ScriptClient reports script output, server errors and server shutdown.
 */
package fsl.script;

public interface ScriptClientUser {

    public void handleScriptOutputArrival(String command, int id,
        boolean executionDenied, int exitCode, String output);

    public void handleScriptServerError(Exception error);

    public void handleScriptServerShuttingDown();

}
