/*
 * Builds an accordion of five pleats, each paired with an empty panel, and shows it in a 400 by
 * 400 window whose close button ends the program.
 */
package com.brivimex.library.java.sc;

import com.brivimex.library.java.sc.accordion.Accordion;
import com.brivimex.library.java.sc.accordion.Container;
import com.brivimex.library.java.sc.accordion.Pleat;

import javax.swing.JFrame;

public class TestAccordion
{
    public static void main(String[] args)
    {
        Accordion a = new Accordion(400, 400);
        for(int i = 0; i < 5; i++)
        {
            Container c = new Container();
            // Only Pleat 0, the first one added, starts with its panel shown.
            a.addAccordionItem(new Pleat("Pleat " + i), c);
        }
        JFrame f = new JFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.getContentPane().add(a);
        f.setSize(400, 400);
        f.setLocation(200, 200);
        f.setVisible(true);
    }
}
