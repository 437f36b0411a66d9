package fsl.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 *  <P> ContainerPanel.java </P>
 *  <P> Collects the ParameterComponent objects found in a breadth-first search of child Container objects. </P>
 */
public class ContainerPanel extends JPanel implements ParameterComponent {
    
    public static HashSet<ParameterComponent> getChildParameterComponents(Container container) {
        HashSet components = new HashSet();
        ArrayList queue = new ArrayList();
        HashSet<ParameterComponent> privateParameterComponents = new HashSet();
        
        queue.add(container);
        
        while (queue.size() > 0) {
            Component component = (Component) queue.remove(0);
            if (component instanceof ParameterComponent)
                components.add((ParameterComponent) component);
            if (component instanceof ParameterComponentContainer) {
                HashSet children = ((ParameterComponentContainer) component).getChildParameterComponents();
                components.addAll(children);
                for (ParameterComponent child : (HashSet<ParameterComponent>) children)
                    if (child instanceof Container)
                        queue.add((Container) child);
            }

            if (component instanceof PrivateParameterComponentContainer)
                privateParameterComponents.addAll(((PrivateParameterComponentContainer) component).getPrivateParameterComponents());
            
            if (component instanceof Container) {
                Component[] children = ((Container) component).getComponents();
                if (children != null)
                    for (int i = 0; i < children.length; i++)
                        queue.add(children[i]);
            }
        }
        
        for (Iterator iterator = components.iterator(); iterator.hasNext(); ) {
            Object object = iterator.next();
            if (privateParameterComponents.contains(object))
                iterator.remove();
        }
        
        return components;

    }
    
    /** Padding around the user area **/
    
    protected static final int TOP_PADDING = 4;
    protected static final int LEFT_PADDING = 10;
    protected static final int BOTTOM_PADDING = 10;
    protected static final int RIGHT_PADDING = 10;
    
    /** TITLED BORDER **/
    
    protected Border border = null;
    
    /** Default Constructor, No Header **/
    
    public ContainerPanel() {
    }
    
    /**
     * Default Constructor, Title with Border
     * @param title The title for the panel
     */
    
    public ContainerPanel(String title) {
        if (title != null)
            if (title.trim().length() > 0) {
                border = BorderFactory.createTitledBorder(title);
                setBorder(border);
            }
    }
    
    /** Object-Specific **/
    
    /**
     * Gets the <CODE>ParameterComponent</CODE> objects found in a breadth-first search of child <CODE>Container</CODE> objects
     * @return all child <CODE>ParameterComponent</CODE> objects that are not private components of a <CODE>PrivateParameterComponentContainer</CODE>
     */
    public HashSet<ParameterComponent> getChildParameterComponents() {
        return ContainerPanel.getChildParameterComponents(this);
    }
    
    /** Specific to JPanel **/
    
    /** Gets the insets for this panel (including the border) **/
    
    public Insets getInsets() {
        if (border != null) {
            Insets borderInsets = border.getBorderInsets(this);
            return new Insets(borderInsets.top + TOP_PADDING, borderInsets.left + LEFT_PADDING, borderInsets.bottom + BOTTOM_PADDING, borderInsets.right + RIGHT_PADDING);
        }
        else
            return super.getInsets();
    }
    
    /** Gets the insets for this panel (including the border) in the specified object **/
    
    public Insets getInsets(Insets insets) {
        if (border != null) {
            if (insets == null)
                return getInsets();
            Insets borderInsets = border.getBorderInsets(this);
            insets.top = borderInsets.top + TOP_PADDING;
            insets.left = borderInsets.left + LEFT_PADDING;
            insets.bottom = borderInsets.bottom + BOTTOM_PADDING;
            insets.right = borderInsets.right + RIGHT_PADDING;
            return insets;
        }
        else
            return super.getInsets(insets);
    }   
    
    /** Specific to ParameterComponent **/
    
    /** Stub (does not add the user) **/
    
    public void addUser(ParameterUser user) {
    }
    
    /** Stub (since there is no way to check parameter validity) **/
    
    public boolean hasValidParameters() {
        return true;
    }
    
    /** Stub (for same reason as above) **/
    
    public void enableOrDisable(boolean b) {
    }
    
    /** There is no descriptive label, so this just returns 0. **/
    
    public int getDescriptiveLabelWidth() {
        return 0;
    }
    
    /** Stub (for same reason as above) **/
    
    public void setDescriptiveLabelWidth(int width) {
    }
    
}
