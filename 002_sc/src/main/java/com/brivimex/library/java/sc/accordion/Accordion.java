/*
 * Stacks header buttons, each above its own panel, so that one panel is shown at a time. Each add
 * rebuilds the whole GroupLayout from an insertion-ordered map and registers the accordion as the
 * button's listener. A click hides the current panel and shows the panel mapped to the clicked
 * button.
 */
package com.brivimex.library.java.sc.accordion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.GroupLayout.ParallelGroup;
import javax.swing.GroupLayout.SequentialGroup;
import javax.swing.JPanel;

public class Accordion extends JPanel implements ActionListener
{

    private Map<Pleat, Container> childrens;

    private boolean firstItem = true;

    private Container visibleContainer = null;

    private GroupLayout groupLayout;

    public Accordion()
    {
        this.childrens = new LinkedHashMap<Pleat, Container>();
        this.groupLayout = new GroupLayout(this);
        setLayout(groupLayout);
    }

    public Accordion(int width, int height)
    {
        this();
        super.setSize(width, height);
    }

    public void addAccordionItem(Pleat bar, Container container)
    {
        container.setVisible(false);
        bar.addActionListener(this);
        if(firstItem)
        {
            // Flips to false, so every container added later starts hidden.
            firstItem = !firstItem;
            container.setVisible(true);
            visibleContainer = container;
        }

        childrens.put(bar, container);

        SequentialGroup sequentialGroup = groupLayout.createSequentialGroup();

        ParallelGroup parallelGroup = groupLayout.createParallelGroup(Alignment.LEADING, true);
        // The map keeps insertion order, and adding a Pleat already present replaces its container
        // but keeps its place.
        for(Entry<Pleat, Container> entry : childrens.entrySet())
        {
            sequentialGroup.addComponent(entry.getKey());
            // A minimum of 0 and a maximum of Short.MAX_VALUE let the shown panel take all spare
            // height.
            sequentialGroup.addComponent(entry.getValue(), 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
            parallelGroup.addComponent(entry.getKey(), 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
            parallelGroup.addComponent(entry.getValue(), 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
        }

        groupLayout.setVerticalGroup(sequentialGroup);
        groupLayout.setHorizontalGroup(parallelGroup);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Pleat source = (Pleat) e.getSource();
        Container sourceContainer = childrens.get(source);

        // Check the target container
        if(sourceContainer != visibleContainer)
        {
            visibleContainer.setVisible(false);
            sourceContainer.setVisible(true);
            visibleContainer = sourceContainer;
        }

    }
}
