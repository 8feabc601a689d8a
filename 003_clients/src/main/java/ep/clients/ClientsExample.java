/*
 * Builds a demo window of the scanning client's controls on the Swing event thread. Button and
 * crop events go to the debug window; an "Image loaded" check box switches the image buttons and
 * Done on and off. The properties panel's OK callback runs check, then fill, and reports the
 * values or the cleared time field. All state lives in the handler and its DoctypeData.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Example of the scanning client's controls: the tool row and the done row around the study
 * properties panel. Actions go to the debug window; OK checks the panel, fills the document
 * type data and shows what came out.
 */
public class ClientsExample
{
    public static void main(String[] args)
    {
        // Swing components must be created on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                show();
            }
        });
    }

    static void show()
    {
        // Moves the debug window to y 320 so it does not cover the main frame.
        Scanner.m_debugFrame.setLocation(0, 320);
        Scanner.m_debugFrame.setVisible(true);
        // Modality, study date and hub are all editable, with defaults DX, the scheduled common
        // date and HUB1.
        final DoctypeData data = new DoctypeData("yes", new String[] { "CR", "DX", "MG", "OT" }, "DX",
                "yes", PropertyHandler.STUDYDATE_SCHEDULED_COMMON, "yes", new String[] { "HUB1", "HUB2" }, "HUB1");
        // The same date and time format as the handler's tests: yyyyMMdd and HHmmss.
        final PropertyHandler handler = new PropertyHandler(data, "20240115", "093000", false);
        final JFrame frame = new JFrame("Scanning client controls");

        ActionListener actions = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Scanner.m_debugFrame.append("Action: " + e.getActionCommand());
            }
        };
        // Logs on and off from the state change only.
        ItemListener crop = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                Scanner.m_debugFrame.append("Crop: " + (ItemEvent.SELECTED == e.getStateChange() ? "on" : "off"));
            }
        };
        // Both rows share the same listeners, so every button and the crop toggle log to one
        // place.
        final ButtonsPanel top = new ButtonsPanel(actions, crop, true, ButtonsPanel.TYPE_TOP);
        final ButtonsPanel done = new ButtonsPanel(actions, crop, true, ButtonsPanel.TYPE_DONE);
        final JCheckBox image = new JCheckBox("Image loaded");
        // Done and the image buttons follow the check box; they start disabled until it is
        // selected.
        image.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                top.enableImageButtons(image.isSelected());
                done.enableButton(ButtonsPanel.NAME_DONE, image.isSelected());
            }
        });

        JPanel props = new JPanel(new BorderLayout());
        handler.createGUI(props, true, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String text;
                // check runs first; when it fails it has already cleared the wrong field, and fill
                // is skipped.
                if (handler.check())
                {
                    // fill runs before the getters, so the values shown are the ones just taken
                    // from the panel.
                    handler.fill();
                    text = "Modality: " + handler.getModality() + ", hub: " + handler.getHub()
                            + ", study date: " + handler.getStudyDate() + ", study time: " + handler.getStudyTime();
                }
                else
                {
                    text = "A time field was wrong and has been cleared";
                }
                Scanner.m_debugFrame.append(text);
                JOptionPane.showMessageDialog(frame, text);
            }
        });

        JPanel south = new JPanel(new BorderLayout());
        south.add(image, BorderLayout.WEST);
        south.add(done, BorderLayout.EAST);
        frame.getContentPane().add(top, BorderLayout.NORTH);
        frame.getContentPane().add(props, BorderLayout.CENTER);
        frame.getContentPane().add(south, BorderLayout.SOUTH);
        // Closing the frame exits the program, including the debug window.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
}
