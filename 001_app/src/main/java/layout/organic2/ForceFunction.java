package layout.organic2;

/**
 * Computes the force for the current node.
 */
interface ForceFunction {
   /**
    * Returns the force for the specified node.
    */
   double computeForce(NodeInfo node, LayoutState state);
}
