package graph.bcc.split;

/**
 * The shared object of a split, handed to its listeners and contexts. exitFlag is the split's
 * abort switch: while it is not 0, the loops that read it stop early.
 */
public class Constants {

    public static int exitFlag = 0;
}
