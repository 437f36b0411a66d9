/*
 * Builds and runs a Swing chat window with a participants table, a box for typing contributions
 * and a styled conversation record. Menu items are registered with a ComponentManager under string
 * ids, and those ids come back through handleCommandEvent, which clears, saves, closes, rings the
 * bell or opens the notification-words dialog. Pressing Enter in the contribution box shows the
 * text locally at once and hands it to the ChatClient. Incoming snippets, user lists and server
 * events arrive through the public methods; those that touch Swing state re-post themselves to the
 * event dispatch thread when called from another thread. Passing a component manager to the
 * constructor turns on the extra server, user-information and ring-bell items and changes the
 * title and the close command.
 */
package fsl.chat;

import fsl.gui.ComponentManager;
import fsl.gui.DialogContent;
import fsl.gui.FileChooserFilters;
import fsl.gui.FrameWindow;
import fsl.gui.InputHandler;
import fsl.gui.ModalDialog;
import fsl.gui.NonSelectingCellEditor;
import fsl.gui.TextDisplayPane;
import fsl.net.ClientInfo;
import fsl.net.MessageException;
import fsl.util.HostFolder;
import fsl.util.Logger;
import fsl.util.StateHolder;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Implements InputHandler so the ComponentManager can route menu commands here, and
 * ChatCommandUser, through which the ChatClient created in the constructor reports users,
 * snippets, bells and server failures.
 */
public class ChatWindow extends FrameWindow implements InputHandler,
                                                       ChatCommandUser {
    /**
     * The zero-size viewport preference stops the 40 columns set on the contribution area from
     * driving its scroll pane's size, so the 1200 by 5 preferred size and the grid bag weights set
     * in the constructor decide it.
     */
    private class TextArea extends JTextArea {
        public Dimension getPreferredScrollableViewportSize() {
            // this little hack ensures that this text area's
            // size is governed by its containing scroll pane
            return new Dimension();
        }
    }

    /**
     * Keeps two parallel lists, where notify.get(i) holds the Boolean checkbox state for
     * users.get(i), so both lists must always have the same length and order; column 0 is the
     * editable checkbox and column 1 is the read-only name.
     */
    private class UsersTableModel extends AbstractTableModel {
        private ArrayList<Object> notify = new ArrayList<Object>();
        private ArrayList<ClientInfo> users = new ArrayList<ClientInfo>();

        public UsersTableModel() {
            return;
        }

        public int getRowCount() { return users.size(); }

        public int getColumnCount() { return 2; }

        public String getColumnName(int column) {
            return (column == 0) ? "Notify" : "Name";
        }

        public Object getValueAt(int row, int column) {
            // Column 0 returns the stored Boolean itself, which the Boolean column class renders
            // as a checkbox.
            return (column == 0) ? notify.get(row)
                                 : users.get(row).getName();
        }

        public Class getColumnClass(int column) {
            return (column == 0) ? Boolean.class : String.class;
        }

        public boolean isCellEditable(int row, int column) {
            return (column == 0);
        }

        /**
         * Only column 0 is editable, so the column is not checked here and the value is stored
         * straight into the notify list.
         */
        public void setValueAt(Object value, int row, int column) {
            notify.set(row, value);
            fireTableCellUpdated(row, column);
        }

        public void clear() {
            notify.clear();
            users.clear();
            fireTableDataChanged();
        }

        /**
         * Does a linear search by name and uses the first matching row, so with duplicate names
         * only the first row's checkbox counts; an unknown or null-free mismatch returns false.
         */
        public boolean shouldNotifyFor(String name) {
            for (int i = 0; i < users.size(); i++)
                if (users.get(i).getName().equals(name))
                    return ((Boolean)notify.get(i)).booleanValue();

            return false;
        }

        /**
         * Takes the caller's list as the new users list without copying it and rebuilds the flags
         * so that a ticked checkbox survives a refresh for any user still present. Matching uses
         * indexOf, so it follows ClientInfo's equals. For example, old users [A, B] with flags
         * [false, true] and new users [B, C] give flags [true, false].
         */
        public void populate(ArrayList<ClientInfo> users) {
            ArrayList oldUsers = this.users;
            ArrayList oldNotify = notify;

            this.users = users;

            // A fresh list is built, not the old one cleared, because oldNotify must still be
            // readable by index while the new flags are copied across.
            notify = new ArrayList<Object>();
            for (int i = 0; i < users.size(); i++) {
                int index = oldUsers.indexOf(users.get(i));

                if (index == -1)
                    notify.add(new Boolean(false));
                else
                    notify.add(oldNotify.get(index));
            }

            fireTableDataChanged();
        }
    }

    /**
     * A DialogContent for entering the words on which the user should be
     * audibly notified.
     */
    private class AudibleOptionsContent extends DialogContent {
        /**
         * The checkbox turns string matching on or off, and the text field holds the '|'-separated
         * words to match.
         */
        private JCheckBox match;
        private JTextField textField;

        /**
         * Lays out a small grid: spacer rows 0, 2 and 4 are 1, 5 and 10 pixels tall, spacer
         * columns 0 and 3 are 10 pixels wide, the label sits at row 1 and the checkbox and text
         * field share row 3 in columns 1 and 2.
         */
        public AudibleOptionsContent() {
            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();

            // set the layout of this
            setLayout(layout);

            // create some spacing components and add them to this
            constraints.gridx = 0;
            // Runs for i = 0, 2 and 4 only; the nested conditional gives heights 1, 5 and 10 in
            // that order.
            for (int i = 0; i < 5; i += 2) {
                JPanel panel = new JPanel();
                panel.setPreferredSize(new Dimension(0,
                                                     (i == 0)
                                                     ? 1
                                                     : (i == 2) ? 5 : 10));
                constraints.gridy = i;
                layout.setConstraints(panel, constraints);
                add(panel);
            }
            constraints.gridy = 0;
            for (int i = 0; i < 4; i += 3) {
                JPanel panel = new JPanel();
                panel.setPreferredSize(new Dimension(10, 0));
                constraints.gridx = i;
                layout.setConstraints(panel, constraints);
                add(panel);
            }

            constraints.gridx = 1;
            constraints.gridy = 1;
            constraints.anchor = GridBagConstraints.WEST;
            JLabel label = new JLabel("Notify Audibly When:");
            layout.setConstraints(label, constraints);
            add(label);

            constraints.gridy = 3;
            match = new JCheckBox("Message Contains");
            // The checkbox is selected before its listener is attached, so this initial state
            // fires no event, and the text field starts out enabled to match it.
            match.setSelected(true);
            match.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent event) {
                    try {
                        // Guards against an item event that arrives before the text field has been
                        // created further down in this constructor.
                        if (textField != null)
                            textField.setEnabled(event.getStateChange() ==
                                                 ItemEvent.SELECTED);
                    }
                    catch (Exception e) {
                        Logger.logBug("Bug during checkbox notification.", e);
                    }
                }
            });
            layout.setConstraints(match, constraints);
            add(match);

            constraints.gridx = 2;
            textField = new JTextField(14);
            layout.setConstraints(textField, constraints);
            add(textField);
        }

        /**
         * Every entry is accepted; an empty or disabled field is later turned into a null word
         * list instead of being rejected.
         */
        public boolean validateInput(ModalDialog dialog) { return true; }

        /**
         * Returns null when matching is unchecked or the field holds no tokens. Otherwise it
         * splits on '|', trims each piece and turns blank pieces into null entries, which
         * addToDocument skips. For example, "foo | |bar" gives ["foo", null, "bar"], and "||"
         * gives null.
         */
        public String[] getStringMatchText() {
            if (!match.isSelected())
                return null;

            // parse the text to see if the user specified some options
            StringTokenizer tokenizer =
                new StringTokenizer(textField.getText(), "|");
            // StringTokenizer skips empty runs between delimiters, so the count can be 0 even when
            // the text is not empty, as with "|".
            int countTokens = tokenizer.countTokens();
            if (countTokens == 0)
                return null;
            String[] ss = new String[countTokens];
            for (int i = 0; tokenizer.hasMoreTokens(); i++) {
                ss[i] = tokenizer.nextToken().trim();
                if (ss[i].equals(""))
                    ss[i] = null;
            }

            return ss;
        }
    }

    /** The server browsing information. */
    private HostFolder hostFolder = null;

    /** Whether this is a standalone component. */
    private boolean standalone = false;

    /** The text on which to notify for. */
    private String[] notifyStrings = null;

    /** The audible options dialog content. */
    private AudibleOptionsContent audibleOptions = null;

    /** The map from contained audibles to URL instances. */
    private HashMap<String, URL> soundURLs = new HashMap<String, URL>();

    /** The ChatWindowUser instance. */
    private ChatWindowUser chatWindowUser;

    /** The ChatClient. */
    private ChatClient client;

    /**
     * Either the manager passed in (standalone mode) or one owned by this window; every menu item
     * and its enabled state is managed through it by id.
     */
    private ComponentManager componentManager;
    private TextArea contributeArea;
    private TextDisplayPane conversationArea;
    /**
     * Holds the participant rows and checkbox flags; it must only be changed on the event dispatch
     * thread, which updateUsers ensures.
     */
    private UsersTableModel usersModel = null;
    /**
     * These two styles stay null until the Runnable posted at the end of the constructor runs on
     * the event dispatch thread and registers them with the conversation pane.
     */
    private TextDisplayPane.Style contributorStyle = null;
    private TextDisplayPane.Style textStyle = null;
    private Process soundProcess = null;
    /**
     * The starting folder for the save dialog, under the fxc.home system property or "../.." when
     * that property is unset; after a save it is replaced by the folder the user chose.
     */
    private File defaultDirectory =
        new File((System.getProperty("fxc.home", "../..")) +
                 "/fsl/data/logs/chatLogs");
    /**
     * The last file saved to; it stays null until the first successful choice, and while it is
     * null saveDocument tries to create defaultDirectory.
     */
    private File defaultFile = null;

    /**
     * A non-null chatComponentManager selects standalone mode. In that mode hostFolder must be
     * non-null, because its hosts and default host are read while the Server menu is built. The
     * two-argument constructor passes nulls and so always builds the non-standalone window.
     */
    public ChatWindow(ChatWindowUser chatWindowUser,
                      ComponentManager chatComponentManager,
                      HostFolder hostFolder, StateHolder stateHolder) {
        super((chatComponentManager == null) ? "Text Chat" : "FXChat",
              stateHolder);
        this.chatWindowUser = chatWindowUser;
        this.hostFolder = hostFolder;
        GridBagConstraints constraints = new GridBagConstraints();

        // extract the component manager and standaloneness
        // of this window
        standalone = (chatComponentManager != null);
        if (standalone)
            componentManager = chatComponentManager;
        else
            componentManager = new ComponentManager(this);

        // add a menu bar to this window
        JMenuBar bar = new JMenuBar();
        setJMenuBar(bar);

        // add a "File" menu
        JMenu menu = new JMenu("File");
        menu.setMnemonic('f');
        if (standalone) {
            // add a menu for the various servers to which this window can
            // connect
            {
                JMenu serverMenu = new JMenu("Server");
                serverMenu.setMnemonic('v');
                // Each host becomes a radio item in the shared "server" choice group, and the
                // folder's default host is selected once all items are registered.
                String[] hosts = hostFolder.getHosts();
                for (int i = 0; i < hosts.length; i++) {
                    JRadioButtonMenuItem item =
                        new JRadioButtonMenuItem(hosts[i]);
                    componentManager.registerChoiceComponent(item, "server",
                                                             null);
                    serverMenu.add(item);
                }
                componentManager.setChoice("server",
                                           hostFolder.getDefaultHost());
                menu.add(serverMenu);
            }

            // add a "Set User Information" item
            {
                JMenuItem item = new JMenuItem("Set User Information...");
                item.setMnemonic('u');
                componentManager.registerCommandComponent(item,
                                                          "setUserInfo",
                                                          null);
                menu.add(item);
            }

            // add a separator
            menu.addSeparator();
        }

        // add a "Clear" item
        {
            JMenuItem item = new JMenuItem("Clear");
            item.setMnemonic('c');
            componentManager.registerCommandComponent(item, "clear", null);
            menu.add(item);
        }

        // add a "Save..." item
        {
            JMenuItem item = new JMenuItem("Save...");
            item.setMnemonic('s');
            componentManager.registerCommandComponent(item, "save", null);
            menu.add(item);
        }

        // add a separator
        menu.addSeparator();

        // add a "Exit" (standalone) or "Close" (non-standalone) item
        {
            JMenuItem item = new JMenuItem((standalone) ? "Exit" : "Close");
            item.setMnemonic((standalone) ? 'x' : 'l');
            componentManager.registerCommandComponent(item,
                                                      (standalone) ? "exit"
                                                                   : "close",
                                                      null);
            menu.add(item);
        }

        // add the "File" menu to this window's menu bar
        bar.add(menu);

        // add an "Options" menu
        JMenu optionsMenu = new JMenu("Options");
        optionsMenu.setMnemonic('o');

        // add a "Words to Notify for..." item
        {
            JMenuItem item = new JMenuItem("Words to Notify for...");
            item.setMnemonic('a');
            componentManager.registerCommandComponent(item,
                                                      "audibleNotifyOptions",
                                                      null);
            optionsMenu.add(item);
        }

        // add a "Ring Bell for All Users" item
        if (standalone) {
            JMenuItem item = new JMenuItem("Ring Bell for All Users");
            item.setMnemonic('b');
            componentManager.registerCommandComponent(item, "ringBell", null);
            // Ring Bell starts disabled; serverErrorOccurred and serverShuttingDown set it back to
            // disabled after a lost connection.
            componentManager.setEnabled("ringBell", false);
            optionsMenu.add(item);
        }

        // add the option menu to this window
        bar.add(optionsMenu);

        // create the content panel beneath that menu
        GridBagLayout layout = new GridBagLayout();
        JPanel panel = new JPanel(layout);

        // add some spacing components
        constraints.gridx = 0;
        // Spacer rows 0, 2, 4, 6 and 8 get heights 5, 2, 5, 2 and 12 from the conditional,
        // separating the labels from the components below them.
        for (int i = 0; i < 10; i += 2) {
            JPanel p = new JPanel();
            p.setPreferredSize(new Dimension(0,
                                             (i == 2 || i == 6)
                                             ? 2 : ((i == 8) ? 12 : 5)));
            constraints.gridy = i;
            layout.setConstraints(p, constraints);
            panel.add(p);
        }
        constraints.gridy = 0;
        // Spacer columns 0, 2 and 4 are 13 pixels wide and frame the table (column 1) and the text
        // areas (column 3).
        for (int i = 0; i < 6; i += 2) {
            JPanel p = new JPanel();
            p.setPreferredSize(new Dimension(13, 0));
            constraints.gridx = i;
            layout.setConstraints(p, constraints);
            panel.add(p);
        }

        // create a "Participants:" label
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.WEST;
        JLabel label = new JLabel("Participants:");
        layout.setConstraints(label, constraints);
        panel.add(label);

        // create a "Contribute:" label at the top for the contribution area
        constraints.gridx = 3;
        JLabel contributeLabel = new JLabel("Contribute:");
        layout.setConstraints(contributeLabel, constraints);
        panel.add(contributeLabel);

        // create a "Conversation Record:" label above where the
        // conversation is to be displayed
        constraints.gridy = 5;
        JLabel conversationLabel = new JLabel("Conversation Record:");
        layout.setConstraints(conversationLabel, constraints);
        panel.add(conversationLabel);

        // create a table for displaying/editing the notify column
        usersModel = new UsersTableModel();
        JTable table = new JTable(usersModel);
        table.setColumnSelectionAllowed(false);
        // A centered checkbox is wrapped as the editor for Boolean cells, so the notify flags can
        // be toggled in place.
        JCheckBox box = new JCheckBox();
        box.setHorizontalAlignment(SwingConstants.CENTER);
        table.setDefaultEditor(Boolean.class, new NonSelectingCellEditor(box));
        // The header of column 0 shows an icon instead of text, so it needs its own renderer that
        // sets the header value as the icon and borrows the header's colors, font and border.
        table.getTableHeader().getColumnModel().getColumn(0).
            setHeaderRenderer(new DefaultTableCellRenderer() {
                public Component getTableCellRendererComponent(JTable table,
                                                               Object value,
                                                               boolean isSelected,
                                                               boolean hasFocus,
                                                               int row,
                                                               int column)
                {
                    // The table can be null here, because the width calculation below calls this
                    // renderer with a null table to measure the icon.
                    if (table != null) {
                        JTableHeader tableHeader = table.getTableHeader();
                        if (tableHeader != null) {
                            setForeground(tableHeader.getForeground());
                            setBackground(tableHeader.getBackground());
                            setFont(tableHeader.getFont());
                        }
                    }

                    setIcon((ImageIcon)value);
                    setBorder(UIManager.getBorder("TableHeader.cellBorder"));
                    setHorizontalAlignment(CENTER);

                    return this;
                }
            });
        table.getColumnModel().getColumn(0).setHeaderValue(new ImageIcon((System.getProperty("fxc.home", "../..")) + "/fsl/data/config/buttons/music.gif"));
        TableColumn column = table.getColumnModel().getColumn(0);
        // The notify column's preferred width is the larger of the icon header's width and an
        // unchecked checkbox cell's width, so neither the icon nor the checkbox is clipped.
        int headerWidth =
            column.getHeaderRenderer().getTableCellRendererComponent(null,
                                                                     column.getHeaderValue(),
                                                                     false,
                                                                     false,
                                                                     0, 0).
            getPreferredSize().width;
        int cellWidth =
            table.getDefaultRenderer(Boolean.class).
            getTableCellRendererComponent(table, new Boolean(false), false,
                                          false, 0, 0).getPreferredSize().width;
        column.setPreferredWidth((cellWidth > headerWidth)
                                 ? cellWidth : headerWidth);
        FontMetrics fontMetrics = table.getFontMetrics(table.getFont());
        // Gives the name column room for about twenty wide characters in the table's own font.
        table.getColumnModel().getColumn(1).setPreferredWidth(fontMetrics.stringWidth("XXXXXXXXXXXXXXXXXXXX"));
        JScrollPane scroller = new JScrollPane(table);
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // add that table
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        // The table spans rows 3 to 7, so it runs beside both the contribution and conversation
        // areas; weightx .2 against 1 for the text areas gives it one part in six of extra width.
        constraints.gridheight = 5;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = .2;
        constraints.weighty = 1;
        layout.setConstraints(scroller, constraints);
        panel.add(scroller);

        // create and add the area in which the user can add tentative
        // contributions to the conversation
        contributeArea = new TextArea();
        contributeArea.setColumns(40);
        contributeArea.setLineWrap(true);
        contributeArea.setWrapStyleWord(true);
        scroller = new JScrollPane(contributeArea);
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        constraints.gridx = 3;
        // The constraints object is reused, so gridheight must be reset to 1 or the contribution
        // area would also span five rows.
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        // With weighty .25 here and 1 for the conversation record, the record gets four times as
        // much of any extra height.
        constraints.weighty = .25;
        layout.setConstraints(scroller, constraints);
        // The large preferred width and tiny height, together with the TextArea viewport override,
        // let the grid bag weights, not the text content, size this area.
        scroller.setPreferredSize(new Dimension(1200, 5));
        panel.add(scroller);

        // add the conversation area
        conversationArea = new TextDisplayPane();
        conversationArea.setBorder(BorderFactory.createLoweredBevelBorder());
        scroller = new JScrollPane(conversationArea);
        scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        constraints.gridy = 7;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        layout.setConstraints(scroller, constraints);
        panel.add(scroller);
        setContentPane(panel);

        // register a key listener with the area in which the
        // user can contribute to the conversation
        contributeArea.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                try {
                    // get out now if this isn't a return key press event
                    if (event.getKeyCode() != KeyEvent.VK_ENTER)
                        return;

                    // parse the text to get the snippet to send to the
                    // client
                    String text = contributeArea.getText();
                    // Concatenating the pieces between CR and LF characters removes all line
                    // breaks without adding spaces; for example, "hi\nthere\n" becomes "hithere".
                    StringTokenizer tokenizer =
                        new StringTokenizer(text, "\r\n");
                    StringBuffer buffer = new StringBuffer();
                    while (tokenizer.hasMoreElements())
                        buffer.append(tokenizer.nextToken());
                    String s = buffer.toString();

                    // only contribute if the user entered some text
                    if (!s.equals("")) {
                        // add this text to this client's conversation display
                        // and send it to the server to be redistributed to
                        // all other clients
                        Snippet snippet =
                            new Snippet(chatWindowUser.getClientInfo().getName(),
                                        chatWindowUser.getClientInfo().getColor(),
                                        client.getServerTime(), s);
                        // The local copy is appended with audible notice allowed, then the same
                        // snippet goes to the client for the other participants.
                        addToDocument(snippet, true, false);
                        client.add(snippet);
                    }

                    // wipe out the contents of the contribution text component
                    try {
                        // The area is emptied even when nothing was sent, so pressing Enter in an
                        // empty box leaves no stray line break behind.
                        contributeArea.selectAll();
                        contributeArea.replaceSelection(null);
                    }
                    catch (Exception e) {
                        Logger.logBug("Error while deleting text.", e);
                    }
                }
                catch (Exception e) {
                    Logger.logBug("Bug during key release.", e);
                }
            }
        });

        // lay out the window
        pack();

        // initialize the client
        try {
            // The client is given this window so it can call back into it; if creation fails,
            // client stays null and the failure is only logged.
            client = new ChatClient(this);
        }
        catch (Exception e) {
            // this shouldn't happen
            Logger.logBug("SHOULDN'T HAPPEN.", e);
        }

        // while the window is initializing, register the styles that this
        // window uses
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Both styles reuse the pane's current font size with a Serif face, bold italic
                // for the ID lines and plain for the message text.
                Font font = conversationArea.getFont();
                contributorStyle =
                    new TextDisplayPane.Style(new Font("Serif", Font.BOLD | Font.ITALIC,
                                                       font.getSize()),
                                              0);
                textStyle =
                    new TextDisplayPane.Style(new Font("Serif", Font.PLAIN,
                                                       font.getSize()),
                                              20);
                conversationArea.registerStyle(contributorStyle);
                conversationArea.registerStyle(textStyle);
            }
        });
    }

    public ChatWindow(ChatWindowUser chatWindowUser,
                      StateHolder stateHolder) {
        // delegate to the other constructor
        this(chatWindowUser, null, null, stateHolder);
    }

    /////////////////////////////////////////////////////////////////////
    //                    InputHandler Implementation                  //
    /////////////////////////////////////////////////////////////////////

    public boolean handleCommandEvent(String id, Object value) {
        // Returns true for every recognized id, even when the user backs out of a confirmation,
        // and false only for unknown ids.
        if (id.equals("clear")) {
            // get out now if the user doesn't really want to clear
            // the transcript
            if (!clearDocument(true))
                return true;

            // send this command to the server so as
            // to eventually clear all other client's transcripts
            client.clear();
        }
        else if (id.equals("save"))
            saveDocument();
        else if (id.equals("close"))
            dispose();
        else if (id.equals("audibleNotifyOptions")) {
            // do this initialization only once
            if (audibleOptions == null)
                audibleOptions = new AudibleOptionsContent();

            // present the audible options dialog
            if (chatWindowUser.getUserInputViaDialog(
                        this, "Audible Notification", audibleOptions))
                notifyStrings = audibleOptions.getStringMatchText();
        }
        else if (id.equals("ringBell")) {
            // send the message to ring the bell at all clients
            ringBell();
        }
        else {
            Logger.logProblem("Unrecognized command \"" + id + "\".");
            return false;
        }

        return true;
    }

    /**
     * Toggle and choice events are not handled here, so selections in the Server menu do nothing
     * in this method.
     */
    public boolean handleToggleEvent(String id, boolean state, Object value) {
        return false;
    }

    public boolean handleChoiceEvent(String id, String choice, Object value) {
        return false;
    }

    public void multipleCommandsStarting() { return; }
    public void multipleCommandsFinished() { return; }

    /////////////////////////////////////////////////////////////////////
    //                        Auxiliary Methods                        //
    /////////////////////////////////////////////////////////////////////

    public boolean connect(fsl.net.URL[] paths) {
        // Returns true only when the client reports no MessageException. Both the failure and the
        // null-paths case show a warning, with extra text about the collaborative session in
        // non-standalone mode, and return false.
        if (paths != null) {
            MessageException exception =
                client.connect(paths, null, chatWindowUser.getClientInfo(),
                               ChatClient.ASYNCH_BATCH, 100, true, true);

            if (exception != null) {
                String description =
                    exception.getDescription(true, "discussion server");

                chatWindowUser.showMessageDialog((standalone)
                                                 ? description
                                                 : (description +
                                                    "\n\nDiscussions with " +
                                                    "other clients will not be " +
                                                    "possible for the duration of " +
                                                    "this collaborative session."),
                                                 JOptionPane.WARNING_MESSAGE);

                return false;
            }
            else
                return true;
        }
        else
            Logger.logBug("No path addresses specified.", new Exception());

        chatWindowUser.showMessageDialog((standalone)
                                         ? ("There was a bug encountered " +
                                            "while attempting to connect to " +
                                            "the discussion server.")
                                         : ("There was a bug encountered " +
                                            "while attempting to connect to " +
                                            "the discussion server, and thus " +
                                            "discussions with other clients will " +
                                            "not be possible for the duration " +
                                            "of this collaborative session."),
                                         JOptionPane.WARNING_MESSAGE);

        return false;
    }

    /**
     * Safe to call when construction of the client failed, because a null client is skipped.
     */
    public void disconnect() {
        if (client != null)
            client.disconnect();
    }

    /**
     * Called off the event dispatch thread, it re-posts itself with the same list; on that thread
     * it repopulates the table model, keeping existing notify flags.
     */
    public void updateUsers(ArrayList<ClientInfo> users) {
        if (!SwingUtilities.isEventDispatchThread()) {
            class UpdateUsers implements Runnable {
                private ArrayList<ClientInfo> users;

                public UpdateUsers(ArrayList<ClientInfo> users) {
                    this.users = users;
                }

                public void run() {
                    ChatWindow.this.updateUsers(this.users);
                }
            }

            SwingUtilities.invokeLater(new UpdateUsers(users));
        }
        else
            usersModel.populate(users);
    }

    /**
     * Plays the ring-in clip; ringBell below only asks the client to send the bell, so the sound
     * here follows a bell arriving from the client.
     */
    public void bellMustBeRung() { playSound("ringin.wav"); }

    public void ringBell() { client.ringBell(); }

    /**
     * Off the event dispatch thread the call is wrapped and re-posted with the same arguments. On
     * that thread the ID line and the body are written: when appending, the ID line goes first;
     * when prepending, the body is added first and the ID line after it. A null body is skipped,
     * and the body uses the snippet's color or black.
     */
    public void addToDocument(Snippet snippet, boolean audibleNoticeOkay,
                              boolean prepend) {
        if (!SwingUtilities.isEventDispatchThread()) {
            class AddToDocument implements Runnable {
                private Snippet snippet;
                private boolean noiseOkay;
                private boolean prepend;

                public AddToDocument(Snippet snippet, boolean audibleNoticeOkay,
                                     boolean prepend) {
                    this.snippet = snippet;
                    this.noiseOkay = audibleNoticeOkay;
                    this.prepend = prepend;
                }

                public void run() {
                    ChatWindow.this.addToDocument(this.snippet, this.noiseOkay,
                                                  this.prepend);
                }
            }

            SwingUtilities.invokeLater(new AddToDocument(snippet,
                                                         audibleNoticeOkay,
                                                         prepend));
        }
        else {
            // prepare the leading identification line
            String idLine = assembleIDLine(snippet);

            // add the starting identification line
            if (!prepend)
                conversationArea.add(idLine, contributorStyle, Color.black,
                                     false);

            // add the contribution text
            if (snippet.getText() != null)
                conversationArea.add(snippet.getText(), textStyle,
                                     (snippet.getColor() != null)
                                     ? snippet.getColor()
                                     : Color.black,
                                     prepend);

            // add the closing conclusion line
            if (prepend)
                conversationArea.add(idLine, contributorStyle, Color.black,
                                     true);
                
            // notify for this text if appropriate
            boolean notifySound = false;
            // A flagged contributor wins outright; otherwise any non-null notification word found
            // by case-sensitive substring search in the body triggers the sound. For example,
            // words ["foo", null] and the body "food" play the clip once.
            if (audibleNoticeOkay) {
                if (usersModel.shouldNotifyFor(snippet.getContributor()))
                    notifySound = true;
                else if (notifyStrings != null && snippet.getText() != null)
                    for (int i = 0; i < notifyStrings.length; i++) {
                        if (notifyStrings[i] != null &&
                            snippet.getText().indexOf(notifyStrings[i]) != -1)
                        {
                            notifySound = true;
                            break;
                        }
                    }
            }

            // At most one notification clip plays per snippet, however many words match.
            if (notifySound)
                playSound("imsend.wav");
        }
    }

    /**
     * The batch form never plays a sound. It builds three parallel arrays of length 2n, where
     * index 2i holds snippet i's ID line and index 2i+1 its body, and passes them in one call; a
     * null body is passed through unchanged.
     */
    public void addToDocument(Snippet[] snippet, boolean prepend) {
        if (!SwingUtilities.isEventDispatchThread()) {
            class AddToDocument implements Runnable {
                private Snippet[] snippets;
                private boolean prepend;

                public AddToDocument(Snippet[] snippet, boolean prepend) {
                    this.snippets = snippet;
                    this.prepend = prepend;
                }

                public void run() {
                    ChatWindow.this.addToDocument(this.snippets, this.prepend);
                }
            }

            SwingUtilities.invokeLater(new AddToDocument(snippet, prepend));
        }
        else {
            // prepare the strings and style instances to pass to the
            // add method
            String[] texts = new String[snippet.length * 2];
            TextDisplayPane.Style[] styles =
                new TextDisplayPane.Style[snippet.length * 2];
            Color[] colors = new Color[snippet.length * 2];

            for (int i = 0; i < snippet.length; i++) {
                // populate this snippet's starting identification line
                texts[i * 2] = assembleIDLine(snippet[i]);
                styles[i * 2] = contributorStyle;
                colors[i * 2] = Color.black;

                // populate this snippet's body line
                texts[i * 2 + 1] = snippet[i].getText();
                styles[i * 2 + 1] = textStyle;
                colors[i * 2 + 1] = (snippet[i].getColor() != null)
                                    ? snippet[i].getColor() : Color.black;
            }

            // pass the arguments to the conversation area
            conversationArea.add(texts, styles, colors, prepend);
        }
    }

    public boolean clearDocument(boolean confirmWithUser) {
        // The user is asked only when confirmation is requested and the client has a server,
        // because only then are other participants' displays also cleared; any answer other than 0
        // cancels and returns false.
        if (confirmWithUser && client.server() != null) {
            // inform the user of the ramifications of clearing the
            // transcript and double-check that this is the action
            // that the user wants to take
            if (0 != chatWindowUser.getUserAnswer(
                        this,
                        ("The chat display will be cleared.  Any other " +
                         "users with whom you are participating in a chat " +
                         "session will also have their chat displays " +
                         "cleared.  Are you sure you want to do this?"),
                        false))
                return false;
        }

        // The re-posted call passes false so the user is not asked twice, and true is returned
        // even though the actual clearing happens later.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ChatWindow.this.clearDocument(false);
                    }
                });
        }
        else
            conversationArea.clear();

        return true;
    }

    /**
     * Off the event dispatch thread it re-posts itself. Otherwise it asks the user for a file,
     * adds a .txt extension when needed, confirms any overwrite and lets the conversation pane
     * write the text, reporting a failed write in an error dialog.
     */
    public void saveDocument() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ChatWindow.this.saveDocument();
                    }
                });
        }
        else {
            // ask the user for the file in which the conversation should
            // be saved
            if (defaultFile == null)
                try {
                    // Only attempted before the first save, and any failure is ignored, since the
                    // file chooser can still browse elsewhere.
                    defaultDirectory.mkdir();
                }
                catch (Exception e) { ; }
            File[] files =
                chatWindowUser.getUserFile(this,
                                           FileDialog.SAVE,
                                           JFileChooser.FILES_ONLY,
                                           defaultDirectory,
                                           defaultFile,
                                           FileChooserFilters.getFileFilter(FileChooserFilters.TEXT_FILTER));

            // get out now if the user didn't really specify a file
            if (files == null)
                return;
            else {
                // A non-null result is read as the chosen file at index 0 and its folder at index
                // 1, and both are kept as defaults for the next save.
                defaultFile = files[0];
                defaultDirectory = files[1];
            }

            // ensure the file name has the .txt extension
            String name = defaultFile.getName();
            int index = name.lastIndexOf('.');
            // Only the file name is checked, so dots in folder names do not count. "log" becomes
            // "log.txt", "log." becomes "log.txt", and "log.old" is kept as is.
            if (index == -1 || index == name.length() - 1)
                defaultFile =
                    new File(defaultFile.getParentFile(),
                             name + ((index == name.length() - 1)
                                     ? "txt" : ".txt"));

            // if this file exists, then double-check with the user that they
            // want this file overwritten
            if (defaultFile.exists() &&
                1 == chatWindowUser.getUserAnswer(this,
                                                  "This file exists.  Overwrite it?",
                                                  false))
                return;

            // have the text pane save to the file
            if (!conversationArea.writeToFile(defaultFile))
                chatWindowUser.showMessageDialog("There was a problem saving " +
                                                 "the chat log to the " +
                                                 "specified file.",
                                                 JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds a warning from a MessageException's description, or a generic text plus a logged bug
     * for any other exception, always adds the closed-connection note, and in standalone mode
     * resets the menus to their disconnected state.
     */
    public void serverErrorOccurred(Exception exception) {
        String description = null;

        // extract the description from the exception, if possible
        if (exception instanceof MessageException)
            description =
                ((MessageException)exception).getDescription(false,
                                                             "discussion server");
        else {
            description = ("The attempt to communicate with the discussion " +
                           "server has failed; please see the log for " +
                           "details.");
            Logger.logBug("Exception received is not MessageException.",
                          exception);
        }
        description += "  The connection has been closed.";

        // inform the user
        chatWindowUser.showMessageDialog((standalone)
                                         ? description
                                         : (description +
                                            "\n\nDiscussions with other " +
                                            "clients will no longer be " +
                                            "possible for the duration of this " +
                                            "collaborative session."),
                                         JOptionPane.WARNING_MESSAGE);

        // update the menus and other related things
        if (standalone) {
            // The server choice returns to the default host, user information can be edited again,
            // and Ring Bell is disabled, matching the state right after construction.
            componentManager.setChoice("server", hostFolder.getDefaultHost());
            componentManager.setEnabled("setUserInfo", true);
            componentManager.setEnabled("ringBell", false);
        }
    }

    /**
     * Shows the shutdown warning and, in standalone mode, resets the menus exactly as
     * serverErrorOccurred does.
     */
    public void serverShuttingDown() {
        // inform the user
        chatWindowUser.showMessageDialog((standalone)
                                         ? ("The discussion server is shutting " +
                                            "down, and thus the connection has " +
                                            "been closed.")
                                         : ("The discussion server is shutting " +
                                            "down, and thus discussions with " +
                                            "other clients will no longer be " +
                                            "possible for the duration of this " +
                                            "collaborative session."),
                                         JOptionPane.WARNING_MESSAGE);

        // update the menus and other related things
        if (standalone) {
            componentManager.setChoice("server", hostFolder.getDefaultHost());
            componentManager.setEnabled("setUserInfo", true);
            componentManager.setEnabled("ringBell", false);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //                         Private Methods                            //
    ////////////////////////////////////////////////////////////////////////

    /**
     * This method assembles the identification line for a snippet.
     *
     * @param snippet the snippet whose identification line is to be assembled
     * @return the snippet's assembled identification line
     */
    protected String assembleIDLine(Snippet snippet) {
        // Produces "contributor MM-DD HH:MMZ" in GMT, or just the contributor's name when the
        // snippet has no time stamp.
        String idLine = null;

        Date timeStamp = snippet.getTimeStamp();
        if (timeStamp != null) {
            GregorianCalendar calendar = new GregorianCalendar();
            // Setting GMT makes the time the same for every participant whatever their local zone,
            // which the trailing "Z" marks.
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            calendar.setTime(timeStamp);

            // Calendar.MONTH counts from zero, hence the +1; for example, MONTH 0 becomes "01" and
            // minute 5 becomes "05".
            idLine =
                snippet.getContributor() + " " +
                convertToString(calendar.get(Calendar.MONTH) + 1, 2) + "-" +
                convertToString(calendar.get(Calendar.DAY_OF_MONTH), 2) + " " +
                convertToString(calendar.get(Calendar.HOUR_OF_DAY), 2) + ":" +
                convertToString(calendar.get(Calendar.MINUTE), 2) +
                "Z";
        }

        // return the produced string
        return (idLine != null) ? idLine : snippet.getContributor();
    }

    /**
     * On any system whose os.name lacks "Windows", the clip name is ignored and an empty file
     * named "soundTrigger" is created or truncated in the working directory. On Windows the clip
     * is loaded from the audio folder under fxc.home and played.
     */
    protected void playSound(String name) {
        if (System.getProperty("os.name").indexOf("Windows") == -1) {
            try {
                FileOutputStream stream = new FileOutputStream(new File("soundTrigger"));

                // A length of 0 means no bytes are written; opening the stream alone creates or
                // empties the file.
                stream.write(new byte[2], 0, 0);
                stream.flush();
                stream.close();
            }
            catch (Exception e) {
                Logger.logBug("Error writing sound trigger file.", e);
            }
        }
        else {
            // convert the specified sound name to the corresponding URL,
            // via the cache map
            URL url = soundURLs.get(name);
            // URLs are cached per clip name, and a failed lookup is not cached, so it is retried
            // on the next call.
            if (url == null)
                try {
                    File file =
                        new File((System.getProperty("fxc.home", "../..")) +
                                 "/fsl/data/audio");

                    // The URL is built from the absolute folder path plus the clip name, such as
                    // "imsend.wav" or "ringin.wav".
                    url = new URL("file:" + file.getAbsolutePath() + "/" + name);
                    soundURLs.put(name, url);
                }
                catch (Exception e) {
                    Logger.logProblem("Unable to play sound clip: " + e);
                    url = null;
                }

            // play the clip if we were able to grab the corresponding URL
            if (url != null) {
                AudioClip audioClip = Applet.newAudioClip(url);
                audioClip.play();
            }
        }
    }

    /**
     * After the base class finishes, focus is moved to the contribution area on a later event so
     * the user can type at once.
     */
    protected void finishInit(Boolean result) {
        super.finishInit(result);

        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    contributeArea.grabFocus();
                }
            });
    }

    /**
     * This method converts the specified number to a string padded with
     * leading zeros to the specified number of places.  Unexpected
     * numbers of places are reported as bugs and cause the method to
     * return null.
     *
     * @param value the integer to be converted to a string
     * @param numDigits the number of places (i.e., 2, 3, or 4)
     * @return the string version of value
     */
    protected String convertToString(int value, int numDigits) {
        // Pads with leading zeros up to 2, 3 or 4 places; for example, (7, 3) gives "007". A value
        // already at or above the width comes back unpadded, as (123, 2) gives "123", and any
        // other width is logged and returns null.
        if (numDigits == 2)
            return (((value < 10) ? "0" : "") + value);
        else if (numDigits == 3)
            return (((value < 10) ? "00" : ((value < 100) ? "0" : "")) + value);
        else if (numDigits == 4)
            return (((value < 10) ? "000" : ((value < 100) ? "00" :
                     ((value < 1000) ? "0" : ""))) + value);
        else {
            Logger.logBug("Bad number of places " + numDigits + ".", null);
            return null;
        }
    }
}
