/*
 * JButton subtype used as an accordion header; a click shows its paired panel.
 */
package com.brivimex.library.java.sc.accordion;

import javax.swing.Icon;
import javax.swing.JButton;

public class Pleat extends JButton {

    public Pleat(String text, Icon icon) {
        super(text, icon);
    }
    
    public Pleat(String text) {
        super(text);
    }
}
