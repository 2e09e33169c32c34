package app.tree;

/**
 * Thrown to indicate that a computation of some algorithm has been interrupted.
 */
public class AlgorithmInterruptedException extends RuntimeException {
    /**
     * Constructs an exception with the given message.
     *
     * @param context specific information about the context.
     */
    public AlgorithmInterruptedException(String context) {
        // The message may be empty but is never replaced.
        super(context);
    }

    /**
     * Constructs an exception with an empty message.
     */
    public AlgorithmInterruptedException() {
        this("");
    }

    /**
     * Throws an exception if the current thread has been interrupted. The interrupted status of the thread is
     * cleared.
     *
     * @throws AlgorithmInterruptedException if thread has been interrupted.
     * @see Thread#interrupt()
     */
    public static void checkInterrupted() {
        // Uses an empty message; the interrupt flag is cleared either way.
        checkInterruptedWith("");
    }

    public static void check() { checkInterrupted(); }

    /**
     * Throws an exception if the current thread has been interrupted. The interrupted status of the thread is
     * cleared.
     *
     * @param context specific information about the context to be used as a exception message.
     * @throws AlgorithmInterruptedException if thread has been interrupted.
     * @see Thread#interrupt()
     */
    public static void checkInterruptedWith(String context) {
        // Thread.interrupted clears the flag, so a second call without a new interrupt does not
        // throw.
        if (Thread.interrupted()) throw new AlgorithmInterruptedException(context);
    }
}
