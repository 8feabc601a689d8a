package mellevex.jsputil;

import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomTag;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.IMPropsConfiguration;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
   FingerPrint class.
*/
public class FingerPrint extends Vector<ObjectFingerPrint> {
    private static final long serialVersionUID = 1L;

    protected static final String GSPresentationState = "1.2.840.10008.5.1.4.1.1.11.1";

    protected static final String MammographyCADSR = "1.2.840.10008.5.1.4.1.1.88.50";

    private static final String ETAG_VERSION = "1";

    static HashSet<String> FINGERPRINT_SOP_CLASSES = null;

    static IMPropsConfigReader EXTRASOPCLUID_CFG = new IMPropsConfigReader(
            IMEnvBase.getEnv("CONF") + "/viewerNotifySOPClasses.prp",
            IMEnvBase.getEnv("DOWNLOAD_HOME")
                    + "/viewerNotifySOPClasses.prp");

    // Methods start here

    /**
     * isChanged. Compares original object to fp and checks if fp differs from this.
     * Assumption: Both lists are ordered by SOPIUID.
     * @return     ChangedFlag indicating wether the object has changed, has extended, or didn't change.
     */
    public ChangedFlag isChanged(FingerPrint fp) {
        // An empty stored fingerprint counts as unchanged, whatever this list holds.
        if (fp.isEmpty()) return ChangedFlag.UNCHANGED;

        boolean extended = false;
        FPIterator it = getFPIterator();
        Iterator<ObjectFingerPrint> iter = fp.iterator();
        ObjectFingerPrint offIt = iter.hasNext() ? iter.next() : null;
        while (it.hasNext()) {
            ObjectFingerPrint off = it.next();
            // A stored entry with a smaller SOPIUID has no match in this list; it is passed over
            // and the scan goes on with the next stored entry.
            while (offIt != null && off.m_sopiuid.compareTo(offIt.m_sopiuid) > 0) {
                offIt = iter.hasNext() ? iter.next() : null;
            }
            if (offIt == null || off.m_sopiuid.compareTo(offIt.m_sopiuid) < 0) { // object new
                extended = true;
            } else if (!off.compareDates(offIt)) { // compare dates
                // CHANGED means the in-memory content is invalid; it outranks EXTENDED.
                return ChangedFlag.CHANGED;
            }
        }
        return extended ? ChangedFlag.EXTENDED : ChangedFlag.UNCHANGED;
    }

    /**
     * getChangedList. Compares original object to fp and returns the fingerprints of the
     * elements of this that are new or changed compared to fp.
     * Assumption: Both lists are ordered by SOPIUID.
     * @return     Vector<String> of fingerprints of objects that have been changed/added.
     */
    public Vector<String> getChangedList(FingerPrint fp) {
        Vector<String> v = new Vector<String>();

        FPIterator it = getFPIterator();
        Iterator<ObjectFingerPrint> iter = fp.iterator();
        if (it.hasNext() && iter.hasNext()) {
            ObjectFingerPrint off = it.next();
            ObjectFingerPrint offIt = iter.next();

            while (true) {
                // Merge walk over two sorted lists: on a match both sides advance, a smaller
                // current SOPIUID is a new object, and a larger one advances only the stored side.
                int dif = off.m_sopiuid.compareTo(offIt.m_sopiuid);
                if (dif == 0) { // check for update
                    if (!off.compareDates(offIt)) v.add(off.getFingerPrint());
                    // Once either side is used up, the loop ends and the trailing loop adds any
                    // current entries left.
                    if (it.hasNext() && iter.hasNext()) {
                        off = it.next();
                        offIt = iter.next();
                        continue;
                    }
                    break;
                }
                if (dif < 0) { // object new
                    v.add(off.getFingerPrint());
                    if (!it.hasNext()) break;
                    off = it.next();
                } else {
                    // The stored list is used up: the current entry in hand is new.
                    if (!iter.hasNext()) {
                        v.add(off.getFingerPrint());
                        break;
                    }
                    offIt = iter.next();
                }
            }
        }

        // add remaining files
        while (it.hasNext()) v.add(it.next().getFingerPrint());

        return v;
    }

    // Iterator over the object fingerprints
    FPIterator getFPIterator() {return new FPIterator(this);}

    /**
     * writeTo outputs the fp list, one entry per line.
     */
    public void writeTo(Writer wr) throws IOException {
        FPIterator it = this.getFPIterator();
        while (it.hasNext()) {
            it.next().writeTo(wr);
            wr.write("\n");
        }
    }

    /**
     * toETag computes an etag for this object. The step which iterates through the finger print
     * only creates etag contributions for images and for sop instances whose class is accepted
     * by isEtagSOPClass.
     */
    public String toETag() throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("MD5");
        for (ObjectFingerPrint fp: this) {
            if (fp.isImage() || isEtagSOPClass(fp.getSopClassUID())) {
                fp.toETag(md);
            }
        }
        // The digest depends on list order and on which entries pass the filter. Base64 '/' and
        // '=' are swapped for '.' and '_', and the version prefix lets all etags be invalidated
        // together by changing ETAG_VERSION. An empty list still yields a valid etag.
        return ETAG_VERSION + "." + IMKey.m_base64Encoder.encode(md.digest()).replace('/','.').replace('=','_');
    }

    // Non public methods

    protected void add(String sopiuid, String sopclass, boolean isimg,
            String adate, String atime) {
        add(new ObjectFingerPrint(sopiuid,sopclass, isimg, adate,atime));
    }

    protected void changeDate(int pos) {
        elementAt(pos).m_date = "19700101";
    }

    protected void changeTime(int pos) {
        elementAt(pos).m_time = "010101";
    }

    /**
     * readFrom static factory method instantiates a fp object from a character stream
     * @return FingerPrint object read from charactes stream
     */
    public static FingerPrint readFrom(Reader rd) throws IOException {
        int ch;
        FingerPrint fp = new FingerPrint();
        // Text outside '<' ... '>' pairs is skipped; each '<' starts one entry read up to '>'. The
        // reader is not closed here.
        while (-1 != (ch = rd.read())) {
            if (!Character.isWhitespace(ch) && ch == '<')
                fp.add(ObjectFingerPrint.readFrom(rd, '>'));
        }
        return fp;
    }

    private static synchronized void checkAndLoadFingerprintSOPClasses() {
        int updated = EXTRASOPCLUID_CFG.checkAndLoad();
        if (FINGERPRINT_SOP_CLASSES == null) {
            FINGERPRINT_SOP_CLASSES = new HashSet<String>();
        } else if (updated == 1) {
            FINGERPRINT_SOP_CLASSES.clear();
        }

        IMPropsConfiguration config = EXTRASOPCLUID_CFG
                .getConfiguration();

        String items = config.getProperties()
                .getProperty("WatchedSopClasses", "");
        // After a reload to an empty property the set stays cleared, so no extra classes are
        // watched.
        if (items.length() == 0) {
            return;
        }
        StringTokenizer st = new StringTokenizer(items, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // Quotes are stripped, so "'1.2.3'" becomes "1.2.3"; tokens empty after that are
            // dropped.
            token = Helper.replace(token, "'", "");

            if (!"".equals(token))
                FINGERPRINT_SOP_CLASSES.add(token);
        }
    }

    public static boolean isFingerprintSOPClass(String SOPClassUID) {
        checkAndLoadFingerprintSOPClasses();
        return FINGERPRINT_SOP_CLASSES.contains(SOPClassUID);
    }

    /**
     * isEtagSOPClass is an internal method telling whether objects of a SOP class
     * contribute to the etag: the watched fingerprint SOP classes, encapsulated PDF,
     * the configured report SOP class, presentation states and mammography CAD SR.
     */
    static boolean isEtagSOPClass(String SOPClassUID) {
        // The watched set is checked first, which also reloads the configuration when it changed.
        return isFingerprintSOPClass(SOPClassUID) ||
        "1.2.840.10008.5.1.4.1.1.104.1".equals(SOPClassUID) ||
        IMEnvBase.getEnv("PBREPORT_SOPCLASS").equals(SOPClassUID) ||
        GSPresentationState.equals(SOPClassUID) ||
        MammographyCADSR.equals(SOPClassUID);

    }

    ////////////////////////////////////
    // Functionality to produce a fp. //

    /**
     * getCurrentFingerprint
     */
    public static FingerPrint getCurrentFingerprint(String siuid)
            throws SQLException, IMException {
        FingerPrint fp = new FingerPrint();

        String ssi = StudyToolbox.getSourceStudyDB(siuid);
        StringBuffer sb = new StringBuffer();
        // An object counts as an image only when both row and column counts are non-zero.
        sb.append("select SOPIUID, SOPCLUID, ( IROWS<>0 AND ICOLUMNS<>0 ) as ISIMAGE, PBACQDATE, PBACQTIME from ");
        sb.append(IMEnvBase.getEnv("OBJECTTBL")).append(" WHERE ");
        // When the source study differs, objects of both studies go into one fingerprint; the
        // second parameter is bound only in that case.
        if (ssi.equals(siuid)) {
            sb.append("STYIUID=?");
        } else {
            sb.append("( STYIUID=? OR STYIUID=?)");
        }
        // isChanged and getChangedList walk both lists in step and rely on this order, so it must
        // match String.compareTo on SOPIUID or entries will be misread as new.
        sb.append(" ORDER BY SOPIUID");

        // Closing the statement closes its result set too.
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(sb.toString())) {
            st.setString(1, siuid);
            if (!ssi.equals(siuid)) {
                st.setString(2, ssi);
            }
            ResultSet rs = st.executeQuery();

            while (rs.next()) {
                fp.add(new ObjectFingerPrint(rs.getString("SOPIUID"), rs
                        .getString("SOPCLUID"), (rs.getInt("ISIMAGE") != 0), rs
                        .getString("PBACQDATE"), rs.getString("PBACQTIME")));
            }
        }
        return fp;
    }

    static String getDICOMTag(String file, DicomTag tag) {
        DicomParser parser = new DicomParser(file);
        // Any parse failure yields null, which callers treat like an absent tag.
        try {
            parser.parse();
        } catch (Exception ex) {
            return null;
        }
        return parser.getDataset().getElementValue(tag);
    }

    /**
     * getStoredFingerprint
     * Returns the stored fingerprint of a study.
     * <li> First the cache location is tried; the file /fingerprint there is read
     * if it exists.
     * <li> Second the PbR objects in the data repository location are searched
     * for the fingerprint tag.
     * <li> An empty fingerprint is returned if none is found.
     * @param siuid the study instanceuid
     */
    public static FingerPrint getStoredFingerprint(String siuid)
            throws IOException {

        String loc = RepositoryHandler.getLocation(RepositoryHandler.CACHE,
                siuid);
        if (loc != null) {

            File file = new File(loc + "/fingerprint");
            if (file.exists()) {
                // A fingerprint file in the cache takes precedence over any PbR object in the data
                // repository.
                try (Reader rd = new FileReader(file)) {
                    return readFrom(rd);
                }
            }
        }

        loc = RepositoryHandler.getLocation(RepositoryHandler.DATA, siuid);
        if (loc == null) {
            throw new FileNotFoundException("Study " + siuid
                    + " could not be located in data repository");
        }

        File file = new File(loc);
        String[] list = file.list(new FilterNames("PbR", 1));
        // file.list returns null when the location is not a readable directory; that gives an
        // empty fingerprint rather than an error.
        if (list == null) {
            return new FingerPrint();
        }

        for (int i = 0; i < list.length; i++) {

            String fp = getDICOMTag(file.getAbsolutePath() + "/" + list[i],
                    new DicomTag(0xF215, 0x103A));

            // The first PbR file with a non-empty tag wins; later ones are not read.
            if (fp != null && fp.length() > 0) {
                return FingerPrint.readFrom(new StringReader(fp));
            }
        }
        return new FingerPrint();
    }

    static int getChangedState(String siuid, FingerPrint stored_fp)
            throws SQLException, IMException {

        // An empty stored fingerprint returns 0 without querying the database.
        if (stored_fp.size() == 0) {
            return 0;
        }
        ChangedFlag flag = getCurrentFingerprint(siuid).isChanged(stored_fp);
        return flag.getIntValue();
    }

    /**
     * getChangedState returns a simple state determined by a complex comparison
     * of the stored fingerprint with the current one.
     * <li> UNCHANGED: the DICOM contents has not changed
     * <li> CHANGED the contents has changed and the in mem content is invalid
     * <li> EXTENDED objects have been added and the in mem content is not _totaly_ invalid.
     */
    public static int getChangedState(String siuid)
            throws SQLException, IMException,
            IOException {

        FingerPrint stored_fp = getStoredFingerprint(siuid);
        // A study with no stored fingerprint yields 0 before the database is touched.
        if (stored_fp.size() == 0)
            return 0;
        return getChangedState(siuid, stored_fp);
    }
}
