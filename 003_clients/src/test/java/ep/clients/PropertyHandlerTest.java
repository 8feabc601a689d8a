/*
 * Tests PropertyHandler on a panel rebuilt for each handler from one shared DoctypeData, so values
 * that fill writes show up in the next panel. Components are found with find by type in layout
 * order: combo boxes are modality, date choice and hub, and text fields 1 to 3 are hour, minute
 * and second. The tests cover reset, fill, time checks and the date choices.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

import static org.junit.Assert.*;

public class PropertyHandlerTest
{
    DoctypeData m_data = new DoctypeData("yes", new String[] { "CR", "DX" }, "DX",
            "yes", PropertyHandler.STUDYDATE_SCHEDULED_COMMON, "yes", new String[] { "H1", "H2" }, "H2");
    JPanel m_panel = new JPanel(new BorderLayout());

    /**
     * Depth-first search in component order; a component that matches is added and is not searched
     * further.
     */
    static <T> List<T> find(Container c, Class<T> type, List<T> found)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                found.add(type.cast(child));
            else if (child instanceof Container)
                find((Container) child, type, found);
        }
        return found;
    }

    PropertyHandler gui(String time)
    {
        PropertyHandler handler = new PropertyHandler(m_data, "20240115", time, false);
        // Clears the earlier GUI so find sees only the new handler's components.
        m_panel.removeAll();
        handler.createGUI(m_panel, true, null);
        return handler;
    }

    @Test
    public void showsResetsAndFillsBack()
    {
        PropertyHandler h = gui("093000");
        List<JComboBox> boxes = find(m_panel, JComboBox.class, new ArrayList<JComboBox>());
        assertEquals("DX", boxes.get(0).getSelectedItem());
        assertEquals("H2", boxes.get(2).getSelectedItem());
        assertEquals("20240115" + "093000", h.getStudyDate() + h.getStudyTime());

        boxes.get(0).setSelectedItem("CR");
        boxes.get(1).setSelectedItem(PropertyHandler.STUDYDATE_CURRENT);
        // Choosing the current date sets today's date in yyyyMMdd.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), h.getStudyDate());
        h.m_resetButton.doClick();
        // Reset restores the default modality and the date given to the constructor.
        assertEquals("DX" + "20240115", boxes.get(0).getSelectedItem() + h.getStudyDate());

        boxes.get(0).setSelectedItem("CR");
        boxes.get(2).setSelectedItem("H1");
        boxes.get(1).setSelectedItem(PropertyHandler.STUDYDATE_EMPTY);
        // check passes because the time fields still hold 09, 30 and 00.
        assertTrue(h.check());
        h.fill();
        assertEquals("CR" + "H1", m_data.getModalityCurrent() + m_data.getHubCurrent());

        gui("093000");
        boxes = find(m_panel, JComboBox.class, new ArrayList<JComboBox>());
        // The new panel starts from the values fill stored: CR, H1, the date choice at index 0 and
        // an empty date field.
        assertEquals("CR" + "H1", "" + boxes.get(0).getSelectedItem() + boxes.get(2).getSelectedItem());
        assertEquals(0, boxes.get(1).getSelectedIndex());
        assertEquals("", find(m_panel, JCalendarField.class, new ArrayList<JCalendarField>()).get(0).getInternalDate());
    }

    @Test
    public void fillsTheStudyDateWithoutAHubList()
    {
        // Without modality or hub lists, fill still stores the study date settings.
        m_data = new DoctypeData("no", null, null, "yes", PropertyHandler.STUDYDATE_EMPTY, "yes", null, null);
        gui("").fill();
        assertNotNull(m_data.getStudyDateFieldsDescriptor());
    }

    @Test
    public void checkClearsEachBadTimeField()
    {
        PropertyHandler h = gui("093000");
        List<JTextField> f = find(m_panel, JTextField.class, new ArrayList<JTextField>());
        f.get(1).setText("25");
        f.get(2).setText("x");
        f.get(3).setText("+7");
        // 25 and x are cleared, but +7 is kept: check returns false as long as one field was bad.
        assertFalse(h.check());
        assertEquals("" + "" + "+7", f.get(1).getText() + f.get(2).getText() + f.get(3).getText());
        assertTrue(h.check());
        // The cleared hour and minute come out as "00", so "", "" and "+7" give "0000+7".
        assertEquals("0000+7", h.getStudyTime());
    }

    @Test
    public void scheduledChoiceTakesWhatTheTimeHolds()
    {
        // A four-digit time fills hour and minute and leaves the second empty.
        PropertyHandler h = gui("1230");
        List<JTextField> f = find(m_panel, JTextField.class, new ArrayList<JTextField>());
        assertEquals("12" + "30" + "", f.get(1).getText() + f.get(2).getText() + f.get(3).getText());
        h.setDateTimeSelected(PropertyHandler.STUDYDATE_EMPTY);
        assertEquals("", h.getStudyDate() + h.getStudyTime());
        // A handler with empty date and time built on a fresh panel; SCHEDULED_ORDER then also
        // yields an empty date and time.
        h = new PropertyHandler(m_data, "", "", true);
        h.createGUI(new JPanel(new BorderLayout()), false, null);
        h.setDateTimeSelected(PropertyHandler.STUDYDATE_SCHEDULED_ORDER);
        assertEquals("", h.getStudyDate() + h.getStudyTime());
        assertEquals(PropertyHandler.STUDYDATE_SCHEDULED_ORDER, PropertyHandler.OPTIONS[1]);
    }
}
