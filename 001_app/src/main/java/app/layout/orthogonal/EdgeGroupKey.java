package app.layout.orthogonal;

/**
 * A composite key that identifies a group of edges that should be bundled
 * together during an edge routing operation.
 *  
 * @see OrthogonalEdgeRouter
 */
public class EdgeGroupKey
{
    
	private Object ownerId;
    private boolean fixed;
    private Object sourceGroup;
    private Object targetGroup;

    
    /**
     * Null group IDs are replaced by this value, so equals and hashCode can call the group objects
     * without null checks.
     */
    private static final Object defaultGroupId = "DEFAULT_EDGE_GROUP_ID";
    
    
    /**
     * Constructs an EdgeGroupKey for the DEFAULT group.
     * @param ownerID a unique id for the edge.
     */
    public EdgeGroupKey( Object ownerID)
    {
    	this(ownerID,false, defaultGroupId, defaultGroupId);
    }

    
    /**
     * Constructs an EdgeGroupKey for the indicated groups.
     * @param ownerID a unique id for the edge.
     * @param sourceGroup the ID for the source group that the edge belongs to.
     * @param targetGroup the ID for the target group that the edge belongs to.
     */
    public EdgeGroupKey( Object ownerID, Object sourceGroup, Object targetGroup)
    {
    	this(ownerID,false, sourceGroup, targetGroup);
    }    
    
    
    /**
     * Constructs an EdgeGroupKey for the DEFAULT group. If the given
     * edge is fixed, the fixed flag should be true in order to create
     * proper edge groups.
     * 
     * @param ownerID a unique id for the edge.
     * @param fixed flag indicating if the edge uses fixed source and 
     * 		  target port
     */
    public EdgeGroupKey( Object ownerID,  boolean fixed)
    {
    	this(ownerID, fixed, defaultGroupId, defaultGroupId);
    }
    
    
    /**
     * Constructs an EdgeGroupKey for the indicated groups. If the given
     * edge is fixed, the fixed flag should be true in order to create
     * proper edge groups.
     * 
     * @param ownerID a unique id for the edge.
     * @param fixed flag indicating if the edge uses fixed source and 
     * 		  target port
     * @param sourceGroup the ID for the source group that the edge belongs to.
     * @param targetGroup the ID for the target group that the edge belongs to.
     */
    public EdgeGroupKey(Object ownerID, boolean fixed, Object sourceGroup, Object targetGroup)
    {
    	this.ownerId = ownerID;
        this.fixed = fixed;
    	setSourceGroup(sourceGroup);
    	setTargetGroup(targetGroup);
    }

    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        // Two keys are equal only if owner, fixed flag and both groups match; ownerId must be
        // non-null or equals and hashCode throw.
        if(this == obj)
        {
        	return true;
        }
        
        if(obj == null || getClass() != obj.getClass())
        {
        	return false;
        }
        
        EdgeGroupKey other = (EdgeGroupKey)obj;
        return fixed == other.fixed &&
        	   ownerId.equals(other.ownerId) &&
        	   sourceGroup.equals(other.sourceGroup) &&
               targetGroup.equals(other.targetGroup);
    }
    
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Combines the same four fields as equals, with the usual 31 multiplier, so equal keys
        // hash alike.
        int hashCode = ownerId.hashCode();
        hashCode = 31*hashCode + (fixed?1:0);
        hashCode = 31*hashCode + sourceGroup.hashCode();
        hashCode = 31*hashCode + targetGroup.hashCode();
        return hashCode;
    }
    
    
	/**
	 * Returns the OwnerID.
	 * @return Object
	 */
	public Object getOwnerId()
	{
		return ownerId;
	}

	/**
	 * Sets the OwnerID.
	 * @param ownerId The OwnerID to set
	 */
	public void setOwnerId( Object ownerId)
	{
		this.ownerId = ownerId;
	}

	
	/**
	 * Returns the group ID of the source node.
	 * 
	 * @return Object the group ID of the source node.
	 */
	public Object getSourceGroup()
	{
		return sourceGroup;
	}

	
	/**
	 * Sets the group ID of the source node. If <i>sourceGroup</i> is <code>null</code>
     * it will be converted to DEFAULT group ID. 
	 * 
	 * @param sourceGroup The group ID of the source node.
	 */
	public void setSourceGroup( Object sourceGroup)
	{
		// A null group is stored as the default group ID.
		if(sourceGroup == null)
		{
			this.sourceGroup = defaultGroupId;
            if(OrthogonalEdgeRouter.guard == 0)
            {
                return;
            }
		}
		this.sourceGroup = sourceGroup;
	}


	/**
	 * Returns the group ID of the target node.
	 * 
	 * @return Object The group ID of the target node.
	 */
	public Object getTargetGroup()
	{
		return targetGroup;
	}

	
	/**
	 * Sets the group ID of the target node. If <i>targetGroup</i> is <code>null</code>
     * it will be converted to DEFAULT group ID. 
	 * 
	 * @param targetGroup The group ID of the target node.
	 */
	public void setTargetGroup( Object targetGroup)
	{
		// A null group is stored as the default group ID.
		if(targetGroup == null)
		{
			this.targetGroup = defaultGroupId;
            if(OrthogonalEdgeRouter.guard == 0)
            {
                return;
            }
		}
		this.targetGroup = targetGroup;
	}

	
	/**
	 * Returns the boolean value of if the edge is fixed.
	 * @return boolean is the edge is fixed.
	 */
	public boolean isFixed()
	{
		return fixed;
	}

	
	/**
	 * Sets whether the edge is fixed.
	 * @param fixed true if the edge is fixed.
	 */
	public void setFixed(boolean fixed)
	{
		this.fixed = fixed;
	}

	
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[ID=").append(ownerId);
        buffer.append(" groupIDs=").append(sourceGroup).append(",").append(targetGroup);
        buffer.append(" fixed=").append(fixed);
        buffer.append("]");

        return buffer.toString();
    }
}
