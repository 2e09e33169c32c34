package com.brivimex.library.java.sc.accordion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccordionTest
{
    @Test
    public void clickOnAPleatShowsItsContainerAndHidesTheOneShownBefore()
    {
        Accordion a = new Accordion(400, 400);
        Pleat[] pleats = new Pleat[5];
        Container[] containers = new Container[5];
        for(int i = 0; i < 5; i++)
        {
            pleats[i] = new Pleat("Pleat " + i);
            containers[i] = new Container();
            a.addAccordionItem(pleats[i], containers[i]);
        }
        assertEquals(10, a.getComponentCount());
        assertVisible(containers, 0);

        pleats[3].doClick();
        assertVisible(containers, 3);
        pleats[3].doClick();
        assertVisible(containers, 3);
        pleats[0].doClick();
        assertVisible(containers, 0);
    }

    private static void assertVisible(Container[] containers, int shown)
    {
        for(int i = 0; i < containers.length; i++)
        {
            if(i == shown)
                assertTrue("container " + i, containers[i].isVisible());
            else
                assertFalse("container " + i, containers[i].isVisible());
        }
    }
}
