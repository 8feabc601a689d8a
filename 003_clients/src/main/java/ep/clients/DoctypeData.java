/*
 * Holds a document type's modality, study date and hub settings, each with an editable flag, a
 * default, and (for modality and hub) a list of choices and a current value. PropertyHandler
 * builds its panel from these and writes choices back through the setters, so the next panel for
 * the same data starts from them.
 */
package ep.clients;

/**
 * Properties of a document type: modality, study date and hub, each editable ("yes") or not,
 * with its choices, default and current value.
 */
public class DoctypeData
{
    private final String m_modalityEditable;
    private final String[] m_modalities;
    private final String m_modalityDefault;
    /**
     * Starts equal to the default; changed only through setModalityCurrent.
     */
    private String m_modalityCurrent;

    private final String m_studyDateEditable;
    private final String m_studyDateDefault;
    /**
     * Null until set, which fill does; once set, later panels are built from it instead of the
     * default.
     */
    private PropertyHandler.StudyDateFieldsDescriptor m_studyDateFields = null;

    private final String m_hubEditable;
    private final String[] m_hubs;
    private final String m_hubDefault;
    /**
     * Starts equal to the default, like the current modality.
     */
    private String m_hubCurrent;

    /**
     * The current modality and hub start as their defaults. studyDateDefault is one of
     * PropertyHandler.OPTIONSORIGINAL.
     */
    public DoctypeData(String modalityEditable, String[] modalities, String modalityDefault,
                       String studyDateEditable, String studyDateDefault,
                       String hubEditable, String[] hubs, String hubDefault)
    {
        // Arrays are stored as given, and the getters return the same arrays.
        m_modalityEditable = modalityEditable;
        m_modalities = modalities;
        m_modalityDefault = modalityDefault;
        // Current values begin at their defaults, so a panel shown before any fill shows the
        // defaults.
        m_modalityCurrent = modalityDefault;
        m_studyDateEditable = studyDateEditable;
        m_studyDateDefault = studyDateDefault;
        m_hubEditable = hubEditable;
        m_hubs = hubs;
        m_hubDefault = hubDefault;
        m_hubCurrent = hubDefault;
    }

    public String getModalityEditable() { return m_modalityEditable; }
    public String[] getModalities() { return m_modalities; }
    public String getModalityDefault() { return m_modalityDefault; }
    public String getModalityCurrent() { return m_modalityCurrent; }
    public void setModalityCurrent(String modality) { m_modalityCurrent = modality; }

    public String getStudyDateEditable() { return m_studyDateEditable; }
    public String getStudyDateDefault() { return m_studyDateDefault; }
    public PropertyHandler.StudyDateFieldsDescriptor getStudyDateFieldsDescriptor() { return m_studyDateFields; }
    public void setStudyDateFieldsDescriptor(PropertyHandler.StudyDateFieldsDescriptor fields) { m_studyDateFields = fields; }

    public String getHubEditable() { return m_hubEditable; }
    public String[] getHubs() { return m_hubs; }
    public String getHubDefault() { return m_hubDefault; }
    public String getHubCurrent() { return m_hubCurrent; }
    public void setHubCurrent(String hub) { m_hubCurrent = hub; }
}
