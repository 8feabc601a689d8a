/*
 * Tests the ButtonsPanel rows. The tool row has 12 buttons when the third argument is true and 11
 * otherwise; all start disabled with icon and tooltip, and enableImageButtons turns on only the
 * image buttons. setToggleState reaches the item listener. The Done, Cancel and upload rows are
 * each checked by their first button.
 */
package ep.clients;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.Test;

import static org.junit.Assert.*;

public class ButtonsPanelTest
{
    @Test
    public void toolRowHasIconsTooltipsAndImageButtons()
    {
        final List<Integer> crop = new ArrayList<Integer>();
        ButtonsPanel top = new ButtonsPanel(null, new ItemListener()
        {
            public void itemStateChanged(ItemEvent e) { crop.add(e.getStateChange()); }
        }, true, ButtonsPanel.TYPE_TOP);
        // The true argument gives one button more than the 11 asserted at the end of the next
        // test.
        assertEquals(12, top.getComponentCount());
        for (Component c : top.getComponents())
        {
            // The button name appears in the failure message, so a missing icon names its button.
            assertNotNull(c.getName(), ((AbstractButton) c).getIcon());
            assertNotNull(((AbstractButton) c).getToolTipText());
            assertFalse(c.isEnabled());
        }
        top.enableImageButtons(true);
        assertTrue(top.getComponent(0).isEnabled() && top.getComponent(5).isEnabled() && top.getComponent(8).isEnabled());   // Flip X, Crop, Delete
        // Uncrop stays disabled after enableImageButtons(true).
        assertFalse(top.getComponent(6).isEnabled());   // Uncrop keeps its state
        top.setToggleState(ButtonsPanel.NAME_CROP, true);
        // Setting the crop toggle from code fires the item listener with SELECTED.
        assertEquals(ItemEvent.SELECTED, (int) crop.get(0));
    }

    @Test
    public void otherRowsHoldTheirOneButton()
    {
        AbstractButton done = (AbstractButton) new ButtonsPanel(null, null, false, ButtonsPanel.TYPE_DONE).getComponent(0);
        assertTrue(done.getIcon() != null && !done.isEnabled());
        // Cancel starts enabled, while Done above starts disabled.
        assertTrue(new ButtonsPanel(null, null, false, ButtonsPanel.TYPE_CANCEL).getComponent(0).isEnabled());
        AbstractButton browse = (AbstractButton) new ButtonsPanel(null, null, false, ButtonsPanel.TYPE_TOP_UPLOAD).getComponent(0);
        assertEquals(ButtonsPanel.NAME_BROWSE, browse.getText());
        assertEquals(11, new ButtonsPanel(null, null, false, ButtonsPanel.TYPE_TOP).getComponentCount());
    }
}
