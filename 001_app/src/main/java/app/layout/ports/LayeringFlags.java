package app.layout.ports;

/**
 * Switches read by the layer stages; both stay off in normal runs.
 */
class LayeringFlags {
    static boolean debugMode = false;
    static boolean shortCircuit = false;
}
