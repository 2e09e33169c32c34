/*
 * Organic layouter that wraps its core engine in a LayoutWrapper, both for the default annealer
 * and in createLayouter, and adds one feature class, looked up by name, during configure.
 */
package layout.organic2;

public class OrganicLayouter extends AbstractLayouter
{
    static Class featureClass;

    ForceStrategy createLayouter()
    {
        // Throws ClassCastException unless the superclass builds an OrganicCore.
        return new LayoutWrapper((OrganicCore) super.createLayouter());
    }

    protected void configure(LayoutContext context)
    {
        super.configure(context);
        // The class is looked up by name only once and then cached in the static field.
        addFeature(context, featureClass == null ? featureClass = classForName("y.c.a.a.f") : featureClass);
    }

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            // A missing class is rethrown as an unchecked error, so callers deal with no checked
            // exception.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    public OrganicLayouter()
    {
        annealer = new Annealer(new LayoutWrapper(new OrganicCore()), Annealer.MODE_LINEAR, 0.0D, 50D);
        // Replaces the MODE_LINEAR passed to the constructor on the line above.
        annealer.setMode(Annealer.MODE_SMOOTH);
        cooler.setMode(Annealer.MODE_LINEAR);
    }
}
