package ep.clients;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The client's debug window: a text of appended lines.
 */
public class DebugFrame extends JFrame
{
    private static final long serialVersionUID = 1L;

    final JTextArea m_text = new JTextArea(15, 50);

    DebugFrame()
    {
        super("Debug");
        m_text.setEditable(false);
        getContentPane().add(new JScrollPane(m_text));
        pack();
    }

    /** adds a line to the text */
    public void append(String line)
    {
        m_text.append(line + "\n");
    }
}
