/*
 * Computes the distance to keep between two nodes for a sequence stage, from their node types in
 * the layout context and four configurable spacings. getDistance first maps each node's type to a
 * spacing category from 0 to 6. For types 2 and 3 it also reads a port constraint distance when
 * the other node is the recorded opposite. It then resolves the pair of categories through ordered
 * rules, where earlier rules win. init and dispose do nothing, so the instance carries only its
 * configured spacings between runs.
 */
package y.layout.hierarchic.incremental;

import y.geometry.Interval;
import app.geometry.Rect;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Node;
import app.layout.LayoutGraph;
import y.layout.keys.DpKeys;

/**
 * 
 * A spacing calculator that can be configured with a number of default spacings.
 * This calculator will also account for special ports to increase the spacing further, when necessary.
 */
public class SpacingCalculator implements SequenceStage {

    /**
     * Used when both nodes fall into the same category other than 1, 2 or 3, and as the floor for
     * category 5 beside categories 2 or 0.
     */
    private double baseSpacing = 30.0d;
    /**
     * Used for category 6 beside category 0, as the floor for category 5 beside category 1, and as
     * the floor for mixed categories that no earlier rule handles.
     */
    private double labelSpacing = 15.0d;
    /**
     * Used for category 6 beside any category but 0, and as the floor when both nodes are category
     * 1.
     */
    private double minSpacing = 10.0d;
    /**
     * Returned only when both nodes are category 3.
     */
    private double laneSpacing = 15.0d;


    /**
     * Returns 0 when either node is null; otherwise every path ends in one of the rules below.
     */
    public double getDistance(LayoutGraph graph, LayoutGraphContext graphContext, LayoutContext context, Node fromNode, Node toNode) {
        
        // Port constraint distance; it only raises the result in the category 1 and mixed-category
        // rules.
        double dist = 0;
        if (fromNode != null && toNode != null) {
            ConstraintInfo fromNodeInfo = context.getNodeInfo(fromNode);
            ConstraintInfo toNodeInfo = context.getNodeInfo(toNode);
            
            int fromType = fromNodeInfo.getType();
            int toType = toNodeInfo.getType();
            
            // Edges whose port constraint spacing can raise the result in the category 1 and
            // mixed-category rules.
            Edge fromDirty = null;
            Edge toDirty = null;
            
            int type1;
            int type2;
            PortConstraintData pc;
            // Map the node type of each side to a spacing category.
            switch (fromType) {
            // When toNode is this node's opposite, the forward distance is used if fromNode has
            // degree 0 or the edge is reversed, but not both; otherwise the backward distance.
            case 2:
              fromDirty = fromNodeInfo.getEdge();
              if (fromNodeInfo.getOpposite() == toNode) {
                    pc = context.getEdgeInfo(fromDirty).getPortConstraint();
                    if (pc != null) {
                        if (fromNode.getDegree() == 0 ^ context.getEdgeInfo(fromDirty).isReversed() ) {
                            dist = pc.getForwardDistance();
                        } else {
                            dist = pc.getBackwardDistance();
                        }
                    }
                }
                type1 = 1;
                break;
            // The forward distance is used if toNode is the edge's source or the edge is reversed,
            // but not both.
            case 3:
                {
                    Edge edge = fromNodeInfo.getEdge();
                    pc = context.getEdgeInfo(edge).getPortConstraint();
                    if (pc != null && fromNodeInfo.getOpposite() == toNode) {
                        if (edge.getSource() == toNode ^ context.getEdgeInfo(edge).isReversed()) {
                            dist = pc.getForwardDistance();
                        } else {
                            dist = pc.getBackwardDistance();
                        }
                    }
                    fromDirty = fromNodeInfo.getEdge();
                    type1 = 1;
                    break;
                }
            case 1:
            case 8:
            case 9:
            case 10:
                fromDirty = fromNodeInfo.getEdge();
                type1 = 1;
                break;
            case 4:
                type1 = 2;
                break;
            case 11:
                type1 = 3;
                break;
            case 13:
                type1 = 5;
                break;
            case 15:
                type1 = 6;
                break;
            case 12:
                type1 = 4;
                break;
            case 6:
            case 7:
                type1 = 1;
                break;
            case 5:
            case 14:
            // Types 5 and 14 and any unlisted type fall into category 0.
            default:
                type1 = 0;
            }            
            
            // Mirrors the mapping above, except that 12 and 13 map to categories 5 and 4 here, the
            // reverse of the from side. Because this switch runs second, a distance found here
            // replaces one found for fromNode.
            switch (toType) {
            case 2:
                toDirty = toNodeInfo.getEdge();
                if (toNodeInfo.getOpposite() == fromNode) {
                    pc = context.getEdgeInfo(toDirty).getPortConstraint();
                    if (pc != null) {
                        if (toNode.getDegree() == 0 ^ context.getEdgeInfo(toDirty).isReversed()) {
                            dist = pc.getForwardDistance();
                        } else {
                            dist = pc.getBackwardDistance();
                        }
                    }
                }
                type2 = 1;
                break;
            case 3: 
                {
                    Edge edge = toNodeInfo.getEdge();
                    pc = context.getEdgeInfo(edge).getPortConstraint();
                    if (pc != null && toNodeInfo.getOpposite() == fromNode) {
                        if (edge.getSource() == fromNode ^ context.getEdgeInfo(edge).isReversed()) {
                            dist = pc.getForwardDistance();
                        } else {
                            dist = pc.getBackwardDistance();
                        }
                    }
                }
                toDirty = toNodeInfo.getEdge();
                type2 = 1;
                break;
            case 11:
                type2 = 3;
                break;
            case 15:
                type2 = 6;
                break;
            case 12:
                type2 = 5;
                break;
            case 1:
            case 8:
            case 9:
            case 10:
                toDirty = toNodeInfo.getEdge();
                type2 = 1;
                break;
            case 4:
                type2 = 2;
                break;
            case 13:
                type2 = 4;
                break;
            case 6:
            case 7:
                type2 = 1;
                break;
            case 5:
            case 14:
            default:
                type2 = 0;
            }
            
            // Takes the larger of the from node's height, 0 without bounds data, and the end of
            // its label interval (start plus length), or baseSpacing without label data. Example:
            // height 40, label start 10 and length 20 give max(40, 30) = 40.
            if (type1 == 4 && type2 == 4) {
                DataProvider sizeData = graph.getDataProvider(DpKeys.NODE_BOUNDS);
                DataProvider labelData = graph.getDataProvider(DpKeys.LABEL_BOUNDS);
                Rect nodeLayout = null;
                if (sizeData != null) {
                    nodeLayout = (Rect) sizeData.get(fromNodeInfo.getNode());
                }
                Interval labelBounds = null;
                if (labelData != null) {
                    labelBounds = Interval.of(labelData.get(fromNodeInfo.getNode()));
                }
                return Math.max(nodeLayout != null ? nodeLayout.height : 0.0d, labelBounds != null ? labelBounds.start + labelBounds.length : this.baseSpacing);
            }
            // A category 4 from node returns its label interval start, and a category 4 to node
            // returns the interval length. Without data, the pair falls through to the later
            // rules.
            if (type1 == 4 || type2 == 4) {
                DataProvider labelData = graph.getDataProvider(DpKeys.LABEL_BOUNDS);
                if (labelData != null) {
                    if (type1 == 4) {
                        Interval fromBounds = Interval.of(labelData.get(fromNodeInfo.getNode()));
                        if (fromBounds != null) {
                            return fromBounds.start;
                        }
                    }
                    if (type2 == 4) {
                    
                        Interval toBounds = Interval.of(labelData.get(toNodeInfo.getNode()));
                        if (toBounds != null) {
                            return toBounds.length;
                        }
                    }
                }
            }
            // The category 5 node's last penalty value acts as a floor. Example: last value 25
            // beside category 1 with labelSpacing 15 gives 25. Pairs with categories 3, 4, 5 or 6
            // fall through.
            if (type1 == 5 || type2 == 5) {
                PenaltyWeights pw;
                if (type1 == 5) {
                    pw = context.getNodeInfo(fromNodeInfo.getNode()).getPenalties();
                } else {
                    pw = context.getNodeInfo(toNodeInfo.getNode()).getPenalties();
                }
                double pwLast = pw != null ? pw.getLast() : 0.0d;
                if (type2 == 1 || type1 == 1) {
                    return Math.max(this.labelSpacing, pwLast);
                }
                if (type2 == 2 || type1 == 2) {
                    return Math.max(this.baseSpacing, pwLast);
                }
                if (type2 == 0 || type1 == 0) {
                    return Math.max(this.baseSpacing, pwLast);
                }
            }
            // Category 6 takes priority over all remaining rules.
            if (type1 == 6 || type2 == 6) {
                if (type1 == 0 || type2 == 0) {
                    return this.labelSpacing;
                } else {
                    return this.minSpacing;
                }
            } else if (type1 == type2 && type1 != 3) {
                switch (type1) {
                case 2:
                case 3:
                    return 0.0d;
                // Both nodes are category 1: the result is the largest of dist, minSpacing and the
                // port constraint spacing of each dirty edge. Example: dist 0, minSpacing 10 and
                // port spacing 12 give 12.
                case 1:
                    {
                        double nodeSpacing = this.minSpacing;
                        EdgeInfo edgeInfo;
                        
                        if (fromDirty != null) {
                            edgeInfo = context.getEdgeInfo(fromDirty);
                            if (edgeInfo != null) {
                                pc = edgeInfo.getPortConstraint();
                                if (pc != null) {
                                    nodeSpacing = Math.max(nodeSpacing, pc.getSpacing());
                                }
                            }    
                        }
                        
                        if (toDirty != null) {
                            edgeInfo = context.getEdgeInfo(toDirty);
                            if (edgeInfo != null) {
                                pc = edgeInfo.getPortConstraint();
                                if (pc != null) {
                                    nodeSpacing = Math.max(nodeSpacing, pc.getSpacing());
                                }
                            }
                        }
                        return Math.max(dist, nodeSpacing);
                    }
                // Categories 0, 4 and 5 reach this; with defaults a 0/0 pair gets 30.
                default:
                    return this.baseSpacing;
                }
            } else if (type1 == 3 && type2 == 3) {
                return this.laneSpacing;
            } else if (type1 == 2 || type2 == 2) {
                return 0.0d;
            } else {
                double nodeSpacing2 = this.labelSpacing;
                EdgeInfo eInfo;
                if (fromDirty != null) {
                    eInfo = context.getEdgeInfo(fromDirty);
                    if (eInfo != null) {
                        pc = eInfo.getPortConstraint();
                        if (pc != null) {
                            nodeSpacing2 = Math.max(nodeSpacing2, pc.getSpacing());
                        }
                    }
                }
                
                if (toDirty != null) {
                    eInfo = context.getEdgeInfo(toDirty);
                    if (eInfo != null) {
                        pc = eInfo.getPortConstraint();
                        if (pc != null) {
                            nodeSpacing2 = Math.max(nodeSpacing2, pc.getSpacing());
                        }
                    }
                }
                
                return Math.max(dist, nodeSpacing2);
            }
        }
        return 0.0d;
    }


    /**
     * Gets the baseSpacing.
     */
    public double getBaseSpacing() {
        return this.baseSpacing;
    }

    /**
     * Sets the baseSpacing.
     */
    public void setBaseSpacing(double baseSpacing) {
        this.baseSpacing = baseSpacing;
    }

    /**
     * Gets the labelSpacing.
     */
    public double getLabelSpacing() {
        return this.labelSpacing;
    }

    /**
     * Sets the labelSpacing.
     */
    public void setLabelSpacing(double labelSpacing) {
        this.labelSpacing = labelSpacing;
    }

    /**
     * Gets the minSpacing.
     */
    public double getMinSpacing() {
        return this.minSpacing;
    }

    /**
     * Sets the minSpacing.
     */
    public void setMinSpacing(double minSpacing) {
        this.minSpacing = minSpacing;
    }

    /**
     * The stage keeps no per-run state, so there is nothing to release.
     */
    public void dispose(LayoutGraph graph, LayerList layers, LayoutContext context) {
        // do nothing 
    }


    public void init(LayoutGraph graph, LayerList layers, LayoutContext context) {
        // do nothing
    }

    /**
     * @return the laneSpacing
     */
    public double getLaneSpacing() {
        return this.laneSpacing;
    }

    /**
     * @param laneSpacing the laneSpacing to set
     */
    public void setLaneSpacing(double laneSpacing) {
        this.laneSpacing = laneSpacing;
    }

}
