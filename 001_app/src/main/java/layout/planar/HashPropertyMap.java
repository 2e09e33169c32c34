/*
 * Keeps per-node values of several types in one hash map: setters take a Face key, getters take
 * any object and cast the stored value back to the type they return. An absent key reads as false,
 * 0 or 0.0.
 */
package layout.planar;

import java.util.HashMap;

/**
   Stores node values in a hash map.
*/
class HashPropertyMap implements NodeValueSetter
{
    /**
     * Shared by every typed setter, so a key holds only its last value, whatever its type.
     */
    private HashMap values = new HashMap();
    
    /**
       Sets the <code>value</code> to the <code>key</code>of the node
    */
    public void setValue(Face key, Object value)
    {
	values.put(key, value);
    }
    
    public Object getObject(Object key)
    {
	return values.get(key);
    }
    
    /**
       @see NodeValueSetter#setValue
    */
    public void setValue(Face key, boolean value)
    {
	values.put(key, value? Boolean.TRUE : Boolean.FALSE);
    }
    
    /**
       @see NodeValueSetter#getBoolean
    */
    public boolean getBoolean(Object key)
    {
	Object result = values.get(key);
	// A missing key, or a null stored through setValue(Face, Object), reads as false.
	if(result == null)
	    return false;

	// After setValue(key, 3) this cast throws ClassCastException, since an Integer is stored.
	return ((Boolean)result).booleanValue();
    }
    
    /**
       @see NodeValueSetter#setValue
    */
    public void setValue(Face key, double value)
    {
	values.put(key, new Double(value));
    }
    
    /**
       @see NodeValueSetter#getDouble
    */
    public double getDouble(Object key)
    {
	Object result = values.get(key);
	if(result == null)
	    return 0.0d;

	return ((Double)result).doubleValue();
    }

    /**
       @see NodeValueSetter#setValue
    */
    public void setValue(Face key, int value)
    {
	values.put(key, new Integer(value));
    }
    
    /**
       @see NodeValueSetter#getInt
    */
    public int getInt(Object key)
    {
	Object result = values.get(key);
	if(result == null)
	    return 0;

	return ((Integer)result).intValue();
    }

    /**
       Removes all key-value-mappings.
    */
    public void clear()
    {
	values.clear();
    }
}
