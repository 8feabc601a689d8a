package ep.clients;

import javax.swing.JTextField;

/**
 * Date field holding a date as yyyyMMdd, or nothing.
 */
public class JCalendarField extends JTextField
{
    private static final long serialVersionUID = 1L;

    public JCalendarField()
    {
        super(8);
    }

    /** date as yyyyMMdd */
    public void setValue(String date)
    {
        setText(date);
    }

    /** month is zero-based, as Calendar.MONTH gives it */
    public void setValue(int year, int month, int day)
    {
        setText(String.format("%04d%02d%02d", year, month + 1, day));
    }

    public void setEmpty()
    {
        setText("");
    }

    /** date as yyyyMMdd, or "" when empty */
    public String getInternalDate()
    {
        return getText().trim();
    }
}
