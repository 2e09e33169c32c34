package app.layout;

/**
 * Holds data provider keys for specifying port constraints.
 */
public interface PortConstraintKeys
{

    /**
     * A data provider key for the source port constraints of edges.
     */
    Object SOURCE_PORT_CONSTRAINT_KEY =
        "y.layout.PortConstraintKeys.PortConstraintKeys.SPC_KEY";

    /**
     * A data provider key for the target port constraints of edges.
     */
    Object TARGET_PORT_CONSTRAINT_KEY =
        "y.layout.PortConstraintKeys.PortConstraintKeys.TPC_KEY";

    /**
     * A data provider key that can be used to set source group ids for edges.
     */
    Object SOURCE_GROUP_KEY = "y.layout.PortConstraintKeys.SOURCE_GROUPID_KEY";

    /**
     * A data provider key that can be used to set target group ids for edges.
     */
    Object TARGET_GROUP_KEY = "y.layout.PortConstraintKeys.TARGET_GROUPID_KEY";

}
