/*
 * Builds and backs a properties form for one document's modality, study date and time, and target
 * hub, reading its defaults and current values from a DoctypeData. createGUI must run first: it
 * creates the combo boxes and text fields that resetToDefault, check, fill and the getters read,
 * and it builds only the sections that DoctypeData marks editable with "yes". Choosing a
 * study-date option fills the date and time fields from the current clock, from the scheduled
 * values given to the constructor, or clears them. check validates the time fields, and fill then
 * writes the chosen values back into the DoctypeData, saving the study-date state as a
 * StudyDateFieldsDescriptor for the next createGUI.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
  * Класс, который обрабатывает свойства modality, hub, studydate.
  */  
public class PropertyHandler
{
    /**
     * These labels are compared with the selected combo text in setDateTimeSelected, so changing
     * one changes which branch a selection takes.
     */
    public static final String STUDYDATE_EMPTY = "Empty";
    public static final String STUDYDATE_CURRENT = "Current Date";
    public static final String STUDYDATE_SCHEDULED = "Study Date";
  
    public static final String STUDYDATE_SCHEDULED_ORDER = "Scheduled Procedure Date";
    public static final String STUDYDATE_SCHEDULED_COMMON  = "Scheduled Procedure Date/Study Date";
  
    /**
     * Static and shared by every PropertyHandler; createGUI rewrites entry 1 according to
     * m_isOrder each time it builds a form. The entry positions, 0 Empty, 1 scheduled, 2 Current
     * Date, are what gets saved as the descriptor's type index.
     */
    public static String[] OPTIONS = { STUDYDATE_EMPTY, STUDYDATE_SCHEDULED, STUDYDATE_CURRENT };
    /**
     * Same positions as OPTIONS but with the combined scheduled label; resetToDefault matches the
     * DoctypeData study-date default against this list to find the index to select in
     * m_studyDateBox.
     */
    public static String[] OPTIONSORIGINAL = { STUDYDATE_EMPTY, STUDYDATE_SCHEDULED_COMMON, STUDYDATE_CURRENT };
    
    private DoctypeData m_docTypedata = null;
    private JComboBox m_modalityBox = null;
    
    private JCalendarField m_calendarField = null;
    
    private String m_modalityDefault = null;
    private String m_modalityCurrent = null;
    /**
     * The scheduled time is read in setDateTimeSelected as hhmmss: two digits each for hour,
     * minute and second, so at least six characters.
     */
    private String m_scheduledDate = "";  // scheduled date
    private String m_scheduledTime = "";  // scheduled time
    
    JComboBox m_studyDateBox = null;
    
    private JTextField m_hourField = null;
    private JTextField m_minField = null;
    private JTextField m_secField = null;
    
    private JComboBox m_hubBox = null;
    private String m_hubDefault = null;
    private String m_hubCurrent = null;
    
    /**
     * Chooses whether entry 1 of the study-date list reads as the order label or as the plain
     * study-date label.
     */
    private boolean m_isOrder = false;
    
    /**
     * The OK button is placed in the bottom panel only when createGUI is asked for it, but Reset
     * is always added there.
     */
    JButton m_okButton = new JButton("OK"); // OK button - added to same panel as "Reset"
    JButton m_resetButton = new JButton("Reset");

    /**
     * Stores the inputs only; no components exist until createGUI runs, and resetToDefault, check,
     * fill and the getters rely on them.
     */
    public PropertyHandler(DoctypeData docTypeData, String scheduledDate, String scheduledTime, boolean isOrder)
    {
        m_docTypedata = docTypeData;
        m_scheduledDate = scheduledDate;
        m_scheduledTime = scheduledTime;
        m_isOrder = isOrder;
    }

    /**
      * Option showOkButton (true or false) defines either this GUI will be used
      * as window (with "OK" button) or as 
      * panel inside other window (no "OK" button)
      * 
      * al - is ActionListener (can be null), has sense only when  showOkButton=true
      */
    public void createGUI(JPanel mainPanel, boolean showOkButton, ActionListener al)
    {
        // create components
        JPanel p2 = new JPanel();
        // mainPanel is expected to use BorderLayout, since the form rows go to CENTER and the
        // buttons go to SOUTH.
        JPanel bottomPanel = new JPanel();

        // place components
        mainPanel.add(p2, BorderLayout.CENTER);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        
        // init components
        p2.setLayout(new BoxLayout(p2, BoxLayout.PAGE_AXIS));
        
        // Modality's
        if ("yes".equals(m_docTypedata.getModalityEditable()))  //show modality
        {            
            // The default is kept for the Reset button, and the current value is both the initial
            // selection and what getModality returns until fill updates it.
            m_modalityDefault = m_docTypedata.getModalityDefault();
            m_modalityCurrent = m_docTypedata.getModalityCurrent();
            
            // create panel
            JPanel modalityPanel = new JPanel();
            modalityPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            p2.add(modalityPanel);
            modalityPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            
            modalityPanel.add(new JLabel("Modality:"));

            // create JComboBox
            String[] modalities = m_docTypedata.getModalities();
            m_modalityBox = new JComboBox(modalities);
            
            // select modality
            int pos = 0;
            // The first exact match wins; if the current modality is null or not in the list,
            // index 0 is selected.
            for (int i = 0; i < modalities.length; i++)
            {
                if (modalities[i].equals(m_modalityCurrent))  // found modality !
                {
                    pos = i;
                    break;
                }
            }
            m_modalityBox.setSelectedIndex(pos);
            modalityPanel.add(m_modalityBox);
        }
        
        // studyDate
        if ("yes".equals(m_docTypedata.getStudyDateEditable()))  //show studydate
        {
            JPanel studyDatePanel = new JPanel();
            JPanel dateTime = new JPanel();
            
            studyDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            studyDatePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            p2.add(studyDatePanel);

            studyDatePanel.add(new JLabel("Study Date:"));

            // create dropdownlist
            // 1) modify OPTIONS if we have records order...
            if (m_isOrder)
            {
                // Writes to the shared static array before the combo box is built from it, so the
                // label chosen here is the one this box shows.
                OPTIONS[1] = STUDYDATE_SCHEDULED_ORDER;
            }
            else
            {
                OPTIONS[1] = STUDYDATE_SCHEDULED;
            }
            
            m_studyDateBox = new JComboBox(OPTIONS);
            // Every selection, including ones made in code with setSelectedIndex, runs this
            // listener, which overwrites the date and time fields for the chosen option.
            m_studyDateBox.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent evt)
               {
                   setDateTimeSelected(m_studyDateBox.getSelectedItem().toString());
               }
            });
            studyDatePanel.add(m_studyDateBox);

            // create date/time panel
            dateTime.setLayout(new FlowLayout(FlowLayout.LEFT));
            dateTime.setAlignmentX(Component.LEFT_ALIGNMENT);
            p2.add(dateTime);
            
            dateTime.add(new JLabel("   "));
            m_calendarField = new JCalendarField();
            dateTime.add(m_calendarField);
            
            dateTime.add(new JLabel("  "));
            // Each time field is two columns wide; their content is validated only later, in
            // check.
            m_hourField = new JTextField(2);
            dateTime.add(m_hourField);
            dateTime.add(new JLabel(":"));
            m_minField = new JTextField(2);
            dateTime.add(m_minField);
            dateTime.add(new JLabel(":"));
            m_secField = new JTextField(2);
            dateTime.add(m_secField);
            

            // Saved values from an earlier fill take priority over the defaults.
            StudyDateFieldsDescriptor dateFields = m_docTypedata.getStudyDateFieldsDescriptor();
            if (dateFields != null) // have some history saved
            {
                // Selecting the saved index fires the listener above and refills the fields, so
                // the saved date and time are written after it to take effect.
                m_studyDateBox.setSelectedIndex(dateFields.m_dtType);
                m_calendarField.setValue(dateFields.m_dtDate);
                m_hourField.setText(dateFields.m_dtHour);
                m_minField.setText(dateFields.m_dtMin);
                m_secField.setText(dateFields.m_dtSec);
            }
            else
            {
                // With no saved state, only the study date is reset, since the modality and hub
                // rows set their own selections.
                resetToDefault(true, false, false);
            }
        }

        // Hubs...
        if ("yes".equals(m_docTypedata.getHubEditable()))
        {            
            String[] hubs = m_docTypedata.getHubs();
            // A null hub list is logged and no hub row is built, so m_hubBox stays null and fill
            // skips the hub.
            if (hubs != null)
            {
                m_hubDefault  = m_docTypedata.getHubDefault();
                m_hubCurrent = m_docTypedata.getHubCurrent();
                
                JPanel hubPanel = new JPanel();
                hubPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
                p2.add(hubPanel);
                hubPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                hubPanel.add(new JLabel("Target HUB:"));
                
                m_hubBox = new JComboBox(hubs);
                // select appropriate item
                int pos = 0;
                // Same first-match rule as for modality: an unknown current hub selects index 0.
                for (int i = 0; i < hubs.length; i++)
                {
                    if (hubs[i].equals(m_hubCurrent))  // found hub !
                    {
                        pos = i;
                        break;
                    }
                }
                m_hubBox.setSelectedIndex(pos);
                hubPanel.add(m_hubBox);
            }
            else
            {
                Scanner.m_debugFrame.append("PROBLEM: hubs is NULL in PropertyDialog");
            }
        }

        // buttons
        if (showOkButton)
        {
            // With no OK button, al is never attached, which matches the form being embedded in
            // another window.
            bottomPanel.add(m_okButton);
            if (al != null)
                m_okButton.addActionListener(al);
        }
        
        bottomPanel.add(m_resetButton);
        m_resetButton.addActionListener(new ActionListener()
        {
           public void actionPerformed(ActionEvent evt)
           {
               // Reset restores all three sections, each only if it is editable.
               resetToDefault(true, true, true);
           }
        });
    }
    
    /** Reset items to default state */
    public void resetToDefault(boolean resetStudyDate, boolean resetModality, boolean resetHub)
    {
        if (resetStudyDate && "yes".equals(m_docTypedata.getStudyDateEditable()))
        {
            // Example: a default of "Scheduled Procedure Date/Study Date" matches entry 1, so the
            // box shows OPTIONS[1]; a default found in neither list selects entry 0, Empty.
            int pos = 0;
            for (int i = 0; i < OPTIONSORIGINAL.length; i++)
            {
                if (OPTIONSORIGINAL[i].equals(m_docTypedata.getStudyDateDefault()))
                {
                    pos = i;
                    break;
                }
            }
            m_studyDateBox.setSelectedIndex(pos);
            // The default label is passed on directly; because setDateTimeSelected accepts the
            // combined label as well, a default stored in that form still fills the scheduled date
            // and time.
            setDateTimeSelected(m_docTypedata.getStudyDateDefault());
        }

        if (resetModality && "yes".equals(m_docTypedata.getModalityEditable()))
        {
            // m_modalityDefault is set only in createGUI, so before that this search finds no
            // match and selects index 0.
            String[] mods = m_docTypedata.getModalities();
            int pos = 0;
            for (int i = 0; i < mods.length; i++)
            {
                if (mods[i].equals(m_modalityDefault))
                {
                    pos = i;
                    break;
                }
            }
            m_modalityBox.setSelectedIndex(pos);
        }

        // Requires createGUI to have built m_hubBox for a non-null hub list; a null list skips the
        // hub reset.
        if (resetHub && "yes".equals(m_docTypedata.getHubEditable()))
        {
            String[] hubs = m_docTypedata.getHubs();
            if (hubs != null)
            {
                int pos = 0;
                for (int i = 0; i < hubs.length; i++)
                {
                    if (hubs[i].equals(m_hubDefault))
                    {
                        pos = i;
                        break;
                    }
                }
                m_hubBox.setSelectedIndex(pos);
            }
        }
    }
    
    /**
      * Check correctness of values
      */
    boolean check()
    {
        // Every field is checked even after one fails, so each bad field is cleared in the same
        // pass and the user sees all of them at once.
        if (m_docTypedata != null && "yes".equals(m_docTypedata.getStudyDateEditable()))  //check studydate
        {
            boolean checkPassed = true;
            String s = null;
            s = m_hourField.getText();  // validate hour
            if (s != null)
            {
                // Empty fields are allowed, so a study time with no parts entered passes.
                if ("".equals(s))  // no input data
                {
                    // OK - need no additional check
                }
                else   // check data, reset if needed
                {
                    try
                    {
                        int value = Integer.parseInt(s);
                        // Example: "24" parses but is out of range, so the field is cleared and
                        // the check fails; "abc" throws in parseInt and is cleared the same way.
                        if (value < 0 || value > 23)
                        {
                            m_hourField.setText("");
                            checkPassed = false;
                        }
                    }
                    catch (Exception e)
                    {
                        m_hourField.setText("");
                        checkPassed = false;
                    }
                }
            }
            else
            {
                // Treats a null field text as a failure rather than as empty input.
                checkPassed = false;
            }

           s = m_minField.getText();  // validate min
            if (s != null)
            {
                if ("".equals(s))  // no input data
                {
                    // OK - need to make no additional check
                }
                else   // check data, reset if needed
                {
                    try
                    {
                        int value = Integer.parseInt(s);
                        if (value < 0 || value > 59)
                        {
                            m_minField.setText("");
                            checkPassed = false;
                        }
                    }
                    catch (Exception e)
                    {
                        m_minField.setText("");
                        checkPassed = false;
                    }
                }
            }
            else
            {
                checkPassed = false;
            }

           s = m_secField.getText();  // validate sec
            if (s != null)
            {
                if ("".equals(s))  // no input data
                {
                    // OK - no need to make additional check
                }
                else   // check data, reset if needed
                {
                    try
                    {
                        int value = Integer.parseInt(s);
                        if (value < 0 || value > 59)
                        {
                            m_secField.setText("");
                            checkPassed = false;
                        }
                    }
                    catch (Exception e)
                    {
                        m_secField.setText("");
                        checkPassed = false;
                    }
                }
            }
            else
            {
                checkPassed = false;
            }

            return checkPassed;   // check result
        }
        return true;   // no check is needed
    }

    // fill data into m_docTypedata
    void fill()
    {
        // Expects check to have passed first; the time texts are stored exactly as typed, not
        // normalised.
        if (m_docTypedata != null)
        {
           if ("yes".equals(m_docTypedata.getModalityEditable())) //save modality
           {  
               // Also updates the local copy that getModality returns.
               m_modalityCurrent = (String)m_modalityBox.getSelectedItem(); // OK, no check is needed
               m_docTypedata.setModalityCurrent(m_modalityCurrent);
               Scanner.m_debugFrame.append("Final modality is:" + m_modalityCurrent);
           }
           
           // The m_hubBox test covers the case where createGUI found no hub list and built no hub
           // row.
           if ("yes".equals(m_docTypedata.getHubEditable()) && m_hubBox != null) //save hub, if createGUI had hubs to show
           {  
               m_hubCurrent = (String)m_hubBox.getSelectedItem(); // OK, no check is needed
               m_docTypedata.setHubCurrent(m_hubCurrent);
               Scanner.m_debugFrame.append("Final hub is:" + m_hubCurrent);
           }
           
           if ("yes".equals(m_docTypedata.getStudyDateEditable())) //save studyDate
           {  
                  // Saves the combo index together with the raw field texts, which createGUI later
                  // restores in the same order.
                  m_docTypedata.setStudyDateFieldsDescriptor(
                          new StudyDateFieldsDescriptor(
                                  m_studyDateBox.getSelectedIndex(),
                                  m_calendarField.getInternalDate(),
                                  m_hourField.getText(),
                                  m_minField.getText(),
                                  m_secField.getText()));
            }
        }
    }
    
    /**
      * Get funcs
      */
    public String getModality()
    {
        // Holds the current modality from createGUI until fill replaces it with the selected one;
        // it stays null if the modality section is not editable.
        return m_modalityCurrent;
    }

    public String getHub()
    {
        return m_hubCurrent;
    }

    // return date in internal form
    public String getStudyDate()
    {
        // Reads the calendar field directly, so it needs the study-date section to have been built
        // by createGUI.
        return m_calendarField.getInternalDate();
    }

    /** return time in internal form, format = hhmmss, or ""
     * if all fields are empty strings
     */
    public String getStudyTime()
    {
        // A null text in any field gives an empty result instead of a partial time.
        String sHH = m_hourField.getText();
        if (sHH == null)
            return "";
        
        String sMM = m_minField.getText();
        if (sMM == null)
            return "";
        
        String sSS = m_secField.getText();
        if (sSS == null)
            return "";
        
        // Only all three parts empty count as no time; if only some are empty, the empty ones
        // still go through Helper.fillToLength2.
        if ("".equals(sHH) && "".equals(sMM) && "".equals(sSS))  // no data
            return "";
        
        // Concatenated in hour, minute, second order to form the hhmmss string.
        return Helper.fillToLength2(sHH) + Helper.fillToLength2(sMM) + Helper.fillToLength2(sSS);
    }
    
    
    void setDateTimeSelected(String sel)
    {
        // Current Date takes date and time from one GregorianCalendar read, so all fields reflect
        // the same moment.
        if (STUDYDATE_CURRENT.equals(sel))
        {
            GregorianCalendar cal = new GregorianCalendar();
            // Calendar.MONTH counts from zero, so January is passed as 0.
            m_calendarField.setValue(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            m_hourField.setText(Helper.fillToLength2(cal.get(Calendar.HOUR_OF_DAY)));
            m_minField.setText(Helper.fillToLength2(cal.get(Calendar.MINUTE)));
            m_secField.setText(Helper.fillToLength2(cal.get(Calendar.SECOND)));
        }
        else if (STUDYDATE_SCHEDULED.equals(sel) || STUDYDATE_SCHEDULED_ORDER.equals(sel) || 
                 STUDYDATE_SCHEDULED_COMMON.equals(sel))   // any of the scheduled/study date options
        {
            // An empty scheduled date clears the calendar instead of setting it.
            if ("".equals(m_scheduledDate))
            {
                m_calendarField.setEmpty();
            }
            else
            {
                m_calendarField.setValue(m_scheduledDate);
            }
            if ("".equals(m_scheduledTime))
            {
                m_hourField.setText("");
                m_minField.setText("");
                m_secField.setText("");
            }
            else
            {
                try 
                {
                    // Example: "143005" gives 14, 30 and 05. A shorter string such as "1430" fails
                    // on the seconds substring after hour and minute are already set, and the
                    // failure is only logged.
                    m_hourField.setText(m_scheduledTime.substring(0, 2));
                    m_minField.setText(m_scheduledTime.substring(2, 4));
                    m_secField.setText(m_scheduledTime.substring(4, 6));
                } 
                catch (Exception e) 
                {
                    Scanner.m_debugFrame.append("EXCEPTION in setting hour/min/sec, time is:"
                            + m_scheduledTime + " eception:" + Helper.throwable2String(e));
                }
            }
        }
        else    // empty
        {
            // Reached for Empty and for any label this method does not recognise.
            m_calendarField.setEmpty();
            m_hourField.setText("");
            m_minField.setText("");
            m_secField.setText("");
        }
    }
    
    /**
      * this object stored in document, after object allocation these fields should initialize (fill with data)
      */
    class StudyDateFieldsDescriptor
    {
        /**
         * Index into the study-date combo, using the same positions as OPTIONS.
         */
        public final int m_dtType;
        public final String m_dtDate;
        public final String m_dtHour;
        public final String m_dtMin;
        public final String m_dtSec;

        StudyDateFieldsDescriptor(int type, String dtDate, String dtHour, String dtMin, String dtSec)
        {
            m_dtType = type;
            m_dtDate = dtDate;
            m_dtHour = dtHour;
            m_dtMin = dtMin;
            m_dtSec = dtSec;
        }        
    }

}
