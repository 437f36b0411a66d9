/*
 * Stand-in for the Windows-only JDK class of the same name, which the tool
 * bar combo boxes and MenuButtonUI test for with instanceof.  No instance of
 * it exists on other systems, so a plain abstract class is enough here.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.LookAndFeel;

public abstract class WindowsLookAndFeel extends LookAndFeel {
}
