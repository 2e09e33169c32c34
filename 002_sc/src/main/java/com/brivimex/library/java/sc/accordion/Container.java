/*
 * JPanel subtype used as an accordion's content panel; each constructor passes its arguments
 * unchanged to the matching JPanel constructor.
 */
package com.brivimex.library.java.sc.accordion;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class Container extends JPanel
{

    public Container()
    {
        super();
    }

    public Container(boolean isDoubleBuffered)
    {
        super(isDoubleBuffered);
    }

    public Container(LayoutManager layout)
    {
        super(layout);
    }

    public Container(LayoutManager layout, boolean isDoubleBuffered)
    {
        super(layout, isDoubleBuffered);
    }

}
