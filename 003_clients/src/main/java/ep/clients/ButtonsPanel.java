/*
 * Builds one Swing row of command buttons whose contents and layout depend on the type passed to
 * the constructor: a single Done or Cancel button, a Browse button for uploads, or the full
 * image-tools row. Every button forwards clicks to one shared ActionListener that tells them apart
 * by action command, while the Crop toggle reports through an ItemListener instead. Buttons try to
 * load an icon from the classpath and fall back to their text name when that fails. Each button's
 * component name is its label constant, which is how enableButton and setToggleState find it
 * later.
 */
package ep.clients;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class ButtonsPanel extends JPanel 
{
    /**
     * Each button gets one of these as its action command, so the shared ActionListener can use
     * the event's action command to tell the buttons apart.
     */
    public static final String COMMAND_FLIPX = "command_flipx";
    public static final String COMMAND_FLIPY = "command_flipy";
    public static final String COMMAND_ROTATE90 = "command_rotate90";
    public static final String COMMAND_ROTATE270 = "command_rotate270";
    public static final String COMMAND_INVERT = "command_invert";
    
    public static final String COMMAND_DELETE = "command_delete";
    public static final String COMMAND_SCAN = "command_scan";
    public static final String COMMAND_DONE = "command_done";
    public static final String COMMAND_CANCEL = "command_cancel";
    public static final String COMMAND_UNCROP = "command_uncrop";
    public static final String COMMAND_RESET = "command_reset";
    public static final String COMMAND_SAVE = "command_save";
    public static final String COMMAND_PROPS = "command_props";
    public static final String COMMAND_BROWSE = "command_browse";
    
    /**
     * Each label is both the fallback button text when no icon loads and the component name that
     * enableButton and setToggleState search for, so these strings work as lookup keys.
     */
    public static final String NAME_FLIPX = "Flip X";
    public static final String NAME_FLIPY = "Flip Y";
    public static final String NAME_ROTATE90 = "Rotate Right";
    public static final String NAME_ROTATE270 = "Rotate Left";
    public static final String NAME_INVERT = "Invert";
    
    public static final String NAME_DELETE = "Delete";
    public static final String NAME_DONE = "Done";
    public static final String NAME_CANCEL = "Cancel";
    public static final String NAME_RESET = "Reset";
    public static final String NAME_CROP = "Crop";
    public static final String NAME_SCAN = "Scan More Images";
    public static final String NAME_UNCROP = "Uncrop";
    public static final String NAME_SAVE = "Save";
    public static final String NAME_PROPERTY = "Show Properties";
    public static final String NAME_BROWSE = "Browse";
    
    /**
     * Values for the constructor's type argument; any value not matched there, including TYPE_TOP
     * or null, produces the full tools row.
     */
    public static final String TYPE_TOP = "top";
    public static final String TYPE_TOP_UPLOAD = "topupload";
    public static final String TYPE_DONE = "done";
    public static final String TYPE_CANCEL = "cancel";
    

    public static final int BOTTOM_YSIZE = 50;
    
    private static final long serialVersionUID = -6607776305190041303L;
    
    /**
     * The type decides the layout and which buttons exist; saveVisible matters only for the tools
     * row, and al and il are attached to every button built, so a null listener is simply passed
     * on to Swing.
     */
    ButtonsPanel(ActionListener al, ItemListener il, boolean saveVisible, String type)
    {
        super();
        
        // Done starts disabled, while Cancel and Browse start enabled; the owning window has to
        // call enableButton(NAME_DONE, true) before Done can be clicked.
        if (TYPE_DONE.equals(type))
        {
            setLayout(new GridLayout(1, 1, 5, 5));
            addButton(al, NAME_DONE, "Submit images to server and exit GUI", COMMAND_DONE, false, "done.png");
            setBorder(BorderFactory.createEmptyBorder());
        }
        else if (TYPE_CANCEL.equals(type))
        {
            setLayout(new GridLayout(1, 1, 5, 5));
            addButton(al, NAME_CANCEL, "Cancel scanning/uploading process", COMMAND_CANCEL, true, "cancel.png");
            setBorder(BorderFactory.createEmptyBorder());
        }
        else if (TYPE_TOP_UPLOAD.equals(type))
        {
            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
            addButton(al, NAME_BROWSE, "Select files", COMMAND_BROWSE, true, null);
        }
        else
        {
            // The tools row holds 11 components when saveVisible is true and 10 otherwise, and all
            // of them start disabled until enableImageButtons or enableButton turns them on.
            setLayout(new GridLayout(1, 11, 5, 5));
            setBorder(BorderFactory.createTitledBorder("Tools"));
            
            addButton(al, NAME_FLIPX, "Flip image along vertical axis", COMMAND_FLIPX, false, "flipvertical.png");
            addButton(al, NAME_FLIPY, "Flip image along horizontal axis", COMMAND_FLIPY, false, "fliphoriztonal.png");
            addButton(al, NAME_ROTATE90, "Rotate image 90 degrees clockwise", COMMAND_ROTATE90, false, "rotateright.png");
            addButton(al, NAME_ROTATE270, "Rotate image 90 degrees counter-clockwise", COMMAND_ROTATE270, false, "rotateleft.png");
            
            addButton(al, NAME_INVERT, "Grayscale invert image", COMMAND_INVERT, false, "invert.png");
            // Crop is the only toggle and has no action command; its selected state reaches the
            // caller through il, not al.
            addToggleButton(il, NAME_CROP, "Start crop mode", false, "crop.png");
            addButton(al, NAME_UNCROP, "Restore cropped image", COMMAND_UNCROP, false, "undocrop.png");
            addButton(al, NAME_RESET, "Reset image to original", COMMAND_RESET, false, "resetscan.png");
            
            addButton(al, NAME_DELETE, "Delete the selected image", COMMAND_DELETE, false, "deletescan.png");
            addButton(al, NAME_SCAN, "Scan another image", COMMAND_SCAN, false, "addscan.png");
            // When Save is left out, later enableButton calls for NAME_SAVE find no match and do
            // nothing.
            if (saveVisible)
            {
              addButton(al, NAME_SAVE, "Submit images to server", COMMAND_SAVE, false, "savescan.png");
            }
            addButton(al, NAME_PROPERTY, "Edit properties", COMMAND_PROPS, false, "edit.png");
        }
    }

    /**
      * Enables or disables all buttons that work on an image.
      */
    public void enableImageButtons(boolean enable)
    {
        // Nine names are switched here; Uncrop, Scan More Images and Show Properties are not among
        // them, so they stay in whatever state enableButton last gave them.
        enableButton(NAME_DELETE, enable);
        enableButton(NAME_SAVE, enable);
       
        enableButton(NAME_FLIPX, enable);
        enableButton(NAME_FLIPY, enable);
        enableButton(NAME_INVERT, enable);
        enableButton(NAME_RESET, enable);
        enableButton(NAME_ROTATE90, enable);
        enableButton(NAME_ROTATE270, enable);
        
        enableButton(NAME_CROP, enable);
    }

    /** enable or disable button */
    public void enableButton(String name, boolean enable)
    {
        int i;
        // Searches only the panel's direct children by component name; a name with no match
        // changes nothing, and every child with that name is changed.
        Component comps[] = getComponents();
        for (i = 0; i < comps.length; i++)
        {
            if (name.equals(comps[i].getName()))
                comps[i].setEnabled(enable);
        }
    }
    
    public void addButton(ActionListener al, String name, String tooltip, String actionCommand)
    {
        // Convenience overload for an enabled button that shows text only, since it passes no
        // image name.
        addButton(al, name, tooltip, actionCommand, true, null);
    }
    
    public ImageIcon createIcon(String imageName)
    {
        if (imageName != null)
        {
            BufferedImage img = null;
            ImageIcon icon = null;
            // The leading slash makes the lookup absolute on the classpath, so images must sit
            // under ep/images regardless of this class's package.
            URL imgURL = getClass().getResource("/ep/images/" + imageName);
            if (imgURL != null)
            {
                try
                {
                    // ImageIO.read gives null rather than an exception when no installed reader
                    // can decode the resource; that case is handled below.
                    img = ImageIO.read(imgURL);
                }
                catch (IOException e) 
                {
                    img = null;
                    Scanner.m_debugFrame.append("Exception in image creation:" + Helper.throwable2String(e));
                    // A read failure is logged and returns null, which makes addButton and
                    // addToggleButton fall back to a text button.
                    return null;
                }
                if (img != null)
                {
                    icon = new ImageIcon(img);
                }
                else
                {
                    Scanner.m_debugFrame.append("Created image for button is NULL!!! - name:"+ imageName);
                }
            }
            else
            {
                Scanner.m_debugFrame.append("Created image URL for button is NULL!!! - name:"+ imageName);
            }
            // Still null when the resource was missing or could not be decoded; both cases were
            // logged above.
            return icon;
        }
        return null;
    }
    
    /** Add button with given parameters:
      * @param al - action listener
      * @param name - button name 
      * @param tooltip  - button tooltip
      * @param actionCommand - button action command
      * @param enabled - initial enabled state (true/false)
      * @param imageName - image resource name, or null for a text button
      */
    public void addButton(ActionListener al, String name, String tooltip, String actionCommand, boolean enabled, String imageName)
    {
        //Create and initialize the button.
        JButton button = null;
        ImageIcon icon = null;
        // A null image name skips the icon lookup entirely, which is how the upload Browse button
        // ends up as plain text.
        if (imageName != null)   // button should be drawn with image
        {
          icon = createIcon(imageName);
        }
        if (icon != null)
          button = new JButton(icon);
        else
          button = new JButton(name);
        // The name is set whether or not an icon loaded, so enableButton can still find an
        // icon-only button.
        button.setName(name);
        button.setToolTipText(tooltip);
        button.setActionCommand(actionCommand);
        button.addActionListener(al);
        button.setEnabled(enabled);
        // Buttons are appended in call order, so the order of addButton calls in the constructor
        // is the left-to-right order on screen.
        add(button);
    }

    /** Add toggle button with given parameters:
    * @param il - item listener
    * @param name - button name 
    * @param tooltip  - button tooltip
    * @param enabled - initial enabled state (true/false)
    */
    void addToggleButton(ItemListener il, String name, String tooltip, boolean enabled, String imageName)
    {
      //Create and initialize the button.
      JToggleButton toggle = null;
      // createIcon returns null for a null image name, so this method needs no null check of its
      // own before falling back to text.
      ImageIcon icon = createIcon(imageName);
      if (icon != null)
        toggle = new JToggleButton(icon);
      else
        toggle = new JToggleButton(name);
      toggle.setName(name);
      toggle.setToolTipText(tooltip);
      // Item events fire on each change of the selected state, both from clicks and from
      // setToggleState.
      toggle.addItemListener(il);
      toggle.setEnabled(enabled);
      add(toggle);
    }
    
    /** state is false or true */
    void setToggleState(String name, boolean state)
    {
        int i;
        Component comps[] = getComponents();
        for (i = 0; i < comps.length; i++)
        {
            // setSelected notifies the ItemListener only when the state actually changes, so
            // setting the current state again produces no event.
            if (name.equals(comps[i].getName()))
                ((JToggleButton)comps[i]).setSelected(state);
        }
    }
}
