/*
 * Collects connection settings for a source and a destination database, tests both connections,
 * and then launches a migration batch file with those settings. On each side, vendor changes,
 * focus losses, checkbox clicks and file browsing rebuild the JDBC URL field through
 * buildConnectionString. The Connect handlers replace the static connection objects and set
 * sourceReady or targetReady. connectionUpdated enables Start and compares collations once both
 * flags are set. Start writes the settings into kettle/.kettle/kettle.properties beside the jar
 * and runs the batch file in a SwingWorker that streams its output into the text area.
 * propertyChange unlocks and resets both sides when the worker finishes.
 */
package com.solderia.migration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;

/**
 * The frame is its own listener for the migration worker's property changes, which propertyChange
 * turns into progress-bar updates and the end-of-run reset.
 */
public class XMiGUI extends JFrame implements PropertyChangeListener {

  private static final long serialVersionUID = 123456789L;

  /**
   * Key prefix for every source setting written by storeKettleProperties. The full key is DB_IN_,
   * then the vendor's kettleVariablePrefix, then a suffix such as HOST, DB or PORT.
   * cleanValuesForPrefixes blanks all keys starting with it before new values are set.
   */
  public static final String DB_IN_ = "DB_IN_";
  /**
   * Same role for destination settings. Neither prefix starts with the other, so no key is matched
   * by both.
   */
  public static final String DB_OUT_ = "DB_OUT_";

  /**
   * Replaced by each source Connect click, whether or not the connection test succeeds. Start only
   * checks it for null, and validateDBCollation reads its collation.
   */
  private static volatile JDBCCommonDatabasePlatform sourceConnect = null;

  /**
   * Destination counterpart of sourceConnect, set by btnConnectSourceTActionPerformed in the same
   * way.
   */
  public static volatile JDBCCommonDatabasePlatform targetConnect = null;

  /**
   * Path read by the shutdown hook in main. While it is null the hook only prints its message and
   * unloads nothing.
   */
  private static String tempLibraryFilePath = null;

  /**
   * Filled by the static initializer from the default toolkit's screen size, cut to whole pixels;
   * screenHeight is filled the same way.
   */
  public static int screenWidth = 0;

  public static int screenHeight = 0;

  /**
   * Set from the log-level combo on each Start and passed as the batch file's first argument. It
   * holds the item text verbatim, for example DEBUG.
   */
  public static String logLevel = null;

  /**
   * Passed as the batch file's second argument. It starts at 10, matching the batch-size field's
   * initial text, and Start overwrites it with the parsed field value.
   */
  public static int batchSize = 10;

  /**
   * Set by the first constructor call. When it is set, main only requests focus and the
   * constructor skips building the form.
   */
  public static volatile XMiGUI xMiGInstance = null;

  /**
   * True only after the last source Connect attempt succeeded. A failed attempt clears it, and so
   * does resetSourceUI after a run.
   */
  boolean sourceReady = false;

  /**
   * Destination counterpart of sourceReady. connectionUpdated needs both flags true to enable
   * Start.
   */
  boolean targetReady = false;

  // Variables declaration
  private JButton btnBrowse;

  /**
   * Fields ending in T belong to the destination panel and mirror the unsuffixed source fields,
   * even where the name says Source, as in btnConnectSourceT and lblConnectSourceT.
   */
  private JButton btnBrowseT;

  private JButton btnConnectSource;

  private JButton btnConnectSourceT;

  private JButton btnStart;

  private JCheckBox chkEncryptedS;

  private JCheckBox chkEncryptedT;

  private JCheckBox chkTrustServerS;

  private JCheckBox chkTrustServerT;

  /**
   * Log-level choices. The selected text goes to logLevel on Start.
   */
  private JComboBox cmbLevels;

  /**
   * Source vendor. Wherever the source side needs the vendor, its selected index is turned into a
   * DBType by DBType.byIndex.
   */
  private JComboBox cmbVendor;

  private JComboBox cmbVendorT;

  private JLabel jLabel1;

  private JLabel jLabel11;

  private JLabel jLabel12;

  private JLabel jLabel15;

  private JLabel jLabel16;

  private JLabel jLabel17;

  private JLabel jLabel18;

  private JLabel jLabel3;

  private JLabel jLabel4;

  private JLabel jLabel7;

  private JLabel jLabel8;

  private JLabel jLabel9;

  private JScrollPane jScrollPane2;

  private JLabel lblBatchSize;

  /**
   * Besides showing status, its text is what Start compares with Connected, so together with
   * sourceConnect it decides whether a run may begin.
   */
  private JLabel lblConnectSource;

  private JLabel lblConnectSourceT;

  private JLabel lblInstance;

  private JLabel lblInstanceT;

  private JLabel lblPassword;

  private JLabel lblPasswordT;

  private JLabel lblUser;

  private JLabel lblUserT;

  /**
   * Indeterminate while a migration runs. It shows Migration in progress, then Done or Error.
   */
  private JProgressBar pbarStatus;

  private JPanel pnlContentPane;

  private JPanel pnlProcess;

  private JPanel pnlSource;

  private JPanel pnlTarget;

  /**
   * Receives the batch file's standard output and error, trimmed to at most 1000 lines.
   */
  private JTextArea textProcessOutput;

  /**
   * Only digit keystrokes are accepted here, and an empty or zero value is replaced by 1 on focus
   * loss.
   */
  private JTextField txtBatchSize;

  private JTextField txtDatabase;

  private JTextField txtDatabaseT;

  private JTextField txtHost;

  private JTextField txtHostT;

  private JTextField txtInstance;

  private JTextField txtInstanceT;

  private JPasswordField txtPassword;

  private JPasswordField txtPasswordT;

  private JTextField txtPort;

  private JTextField txtPortT;

  /**
   * URL used by the source Connect button, exactly as shown. A hand edit lasts only until another
   * source field loses focus or the vendor or a checkbox changes, because each of these rebuilds
   * it.
   */
  private JTextField txtUrl;

  private JTextField txtUrlT;

  private JTextField txtUser;

  private JTextField txtUserT;

  // End of variables declaration

  static {
    // The static initializer runs once, when the class is loaded, before main creates the frame.
    Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
    screenWidth = (int) screenDimension.getWidth();
    screenHeight = (int) screenDimension.getHeight();

    // Load every native library shipped with the data integration tool
    try {
      // This path is relative, so it is resolved against the process working directory rather than
      // the jar's folder.
      String dllPath = "data-integration/libswt/win64/";

      File dllDir = new File(dllPath);

      // list returns null when the directory is missing or unreadable. Only names ending in .dll,
      // in any letter case, pass the filter.
      String[] dlls = dllDir.list((dir, name) -> name.toLowerCase().endsWith(".dll"));

      if (dlls != null) {

        for (String dll : dlls) {

          File dllFile = new File(dllDir, dll);

          String absolutePath = dllFile.getAbsolutePath();

          System.out.println("Trying to load SQL Server Auth DLL " + absolutePath);
          // System.load needs an absolute path. The loop sits inside the try, so the first library
          // that fails to load stops the loading of the ones after it.
          System.load(absolutePath);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } catch (UnsatisfiedLinkError e) {
      // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch. Both
      // catches only report the problem, and class loading carries on.
      e.printStackTrace();
      System.err.println("Failed to load native code library!\n" + e);
    }
  }

  /**
   * Appends a directory to the private static usr_paths array of ClassLoader, which holds the
   * java.library.path entries searched when a library is loaded by name. The field is read and
   * written with a null target because it is static. A path already present returns early, so
   * calling twice adds it only once. Otherwise a copy one slot longer is built and swapped in: for
   * example, [a, b] plus c gives [a, b, c]. Reflection failures propagate to the caller.
   */
  public static void addNativeLibraryPath(final String pathToAdd) throws Exception {
    final Field usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
    usrPathsField.setAccessible(true);

    // get array of paths
    final String[] paths = (String[]) usrPathsField.get(null);

    // check if the path to add is already present
    for (final String path : paths) {
      if (path.equals(pathToAdd)) {
        return;
      }
    }

    // add the new path
    final String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
    newPaths[newPaths.length - 1] = pathToAdd;
    usrPathsField.set(null, newPaths);
  }

  /**
   * Only the first instance builds the form, registers itself in xMiGInstance and fills both URL
   * fields for vendor index 0. Any later construction skips straight to the title and focus steps.
   * changeVendorSettings must follow initComponents because it reads and hides components created
   * there.
   */
  public XMiGUI() {

    if (xMiGInstance == null) {
      initComponents();
      setFocusCycleRoot(true);
      setFocusable(true);
      cmbVendor.requestFocus();
      xMiGInstance = this;
      changeVendorSettings(0);
      changeVendorSettingsT(0);
    }

    // Runs for every instance and appends the version to whatever title is already set.
    updateTitleVersion();

    requestFocusInWindow();

  }

  /**
   * Looks for version.properties in the folder that holds the code source and appends its version
   * value to the title after a dash. Any failure, such as a missing file, is printed and leaves
   * the title unchanged.
   */
  private void updateTitleVersion() {
    try {
      // When the code runs from a jar, the location is the jar file itself, so getParentFile gives
      // the folder the jar sits in.
      URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
      File jar = new File(location.toURI());
      File versionFile = new File(jar.getParentFile(), "version.properties");
      try (FileInputStream inStream = new FileInputStream(versionFile)) {
        Properties properties = new Properties();
        properties.load(inStream);
        String version = properties.getProperty("version");
        String title = getTitle();
        setTitle(title + " - " + version);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds and lays out the whole frame. The destination panel goes in grid column 1, the source
   * panel in column 0, and the process panel beneath both across two columns. Each source and
   * destination field is wired to the handlers below, and pack sizes the frame from the preferred
   * sizes set here.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    pnlContentPane = new JPanel();
    pnlTarget = new JPanel();
    jLabel1 = new JLabel();
    cmbVendorT = new JComboBox<>();
    jLabel3 = new JLabel();
    jLabel4 = new JLabel();
    lblUserT = new JLabel();
    lblPasswordT = new JLabel();
    txtHostT = new JTextField();
    txtPortT = new JTextField();
    txtUserT = new JTextField();
    jLabel7 = new JLabel();
    txtUrlT = new JTextField();
    txtPasswordT = new JPasswordField();
    btnConnectSourceT = new JButton();
    lblConnectSourceT = new JLabel();
    jLabel8 = new JLabel();
    txtDatabaseT = new JTextField();
    jLabel18 = new JLabel();
    btnBrowseT = new JButton();
    lblInstanceT = new JLabel();
    txtInstanceT = new JTextField();
    chkEncryptedT = new JCheckBox();
    chkTrustServerT = new JCheckBox();
    pnlProcess = new JPanel();
    btnStart = new JButton();
    pbarStatus = new JProgressBar();
    cmbLevels = new JComboBox<>();
    txtBatchSize = new JTextField();
    jScrollPane2 = new JScrollPane();
    textProcessOutput = new JTextArea();
    lblBatchSize = new JLabel();
    pnlSource = new JPanel();
    jLabel9 = new JLabel();
    cmbVendor = new JComboBox<>();
    jLabel11 = new JLabel();
    jLabel12 = new JLabel();
    lblUser = new JLabel();
    lblPassword = new JLabel();
    txtHost = new JTextField();
    txtPort = new JTextField();
    txtUser = new JTextField();
    jLabel15 = new JLabel();
    txtUrl = new JTextField();
    txtPassword = new JPasswordField();
    btnConnectSource = new JButton();
    lblConnectSource = new JLabel();
    jLabel16 = new JLabel();
    txtDatabase = new JTextField();
    jLabel17 = new JLabel();
    btnBrowse = new JButton();
    lblInstance = new JLabel();
    txtInstance = new JTextField();
    chkEncryptedS = new JCheckBox();
    chkTrustServerS = new JCheckBox();

    // Closing the frame ends the JVM, which runs the shutdown hook registered in main.
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setTitle("SoldeRia DB Migration");
    setLocationByPlatform(true);
    // The frame's minimum of 800 by 540 is slightly larger than the content panel's 750 by 510
    // maximum.
    setMinimumSize(new Dimension(800, 540));

    pnlContentPane.setMaximumSize(new Dimension(750, 510));
    pnlContentPane.setLayout(new GridBagLayout());

    pnlTarget.setLayout(new GridBagLayout());

    jLabel1.setText("VENDOR");
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.ipadx = 29;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(11, 10, 0, 0);
    pnlTarget.add(jLabel1, gridBagConstraints);

    // The entry order matters. The selected index is handed to DBType.byIndex, so reordering these
    // entries changes which DBType each one selects.
    cmbVendorT.setModel(new DefaultComboBoxModel<String>(new String[] { "Firebird", "MSSQL",
            "MySQL or MariaDB", "MSSQL (Windows Authentication)" }));
    // On each side, tab order runs vendor, host, port, user, password, database. The URL field
    // leads to Connect, the destination Connect leads to Start, and the source Connect leads to
    // the destination vendor.
    cmbVendorT.setNextFocusableComponent(txtHostT);
    cmbVendorT.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent evt) {
        cmbVendorTItemStateChanged(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 64;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(9, 6, 0, 10);
    pnlTarget.add(cmbVendorT, gridBagConstraints);

    jLabel3.setText("HOST");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.ipadx = 43;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(13, 10, 0, 0);
    pnlTarget.add(jLabel3, gridBagConstraints);

    jLabel4.setText("PORT");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.ipadx = 43;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(14, 10, 0, 0);
    pnlTarget.add(jLabel4, gridBagConstraints);

    lblUserT.setText("USER");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 9;
    gridBagConstraints.ipadx = 44;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(15, 10, 0, 0);
    pnlTarget.add(lblUserT, gridBagConstraints);

    lblPasswordT.setText("PASSWORD");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 11;
    gridBagConstraints.ipadx = 13;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(17, 10, 0, 0);
    pnlTarget.add(lblPasswordT, gridBagConstraints);

    // Initial values for vendor index 0. A vendor change replaces port, user and password with
    // DBType defaults, while host and database keep what was typed.
    txtHostT.setText("localhost");
    txtHostT.setNextFocusableComponent(txtPortT);
    // Every text field on both sides selects its content on focus gain. Every one except the URL
    // field rebuilds the URL on focus loss.
    txtHostT.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtHostTFocusGained(evt);
      }

      @Override
      public void focusLost(FocusEvent evt) {
        txtHostTFocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 254;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(10, 6, 0, 10);
    pnlTarget.add(txtHostT, gridBagConstraints);

    txtPortT.setText("3050");
    txtPortT.setNextFocusableComponent(txtUserT);
    txtPortT.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtPortTFocusGained(evt);
      }

      @Override
      public void focusLost(FocusEvent evt) {
        txtPortTFocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 254;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(11, 6, 0, 10);
    pnlTarget.add(txtPortT, gridBagConstraints);

    txtUserT.setText("sysdba");
    txtUserT.setNextFocusableComponent(txtPasswordT);
    txtUserT.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtUserTFocusGained(evt);
      }

      @Override
      public void focusLost(FocusEvent evt) {
        txtUserTFocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 9;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 254;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(12, 6, 0, 10);
    pnlTarget.add(txtUserT, gridBagConstraints);

    jLabel7.setText("JDBC URL");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 21;
    gridBagConstraints.ipadx = 23;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(17, 10, 0, 0);
    pnlTarget.add(jLabel7, gridBagConstraints);

    // Replaced by the constructor's changeVendorSettingsT call before the frame is shown.
    txtUrlT.setText("jdbc:firebirdsql:localhost/3050:");
    txtUrlT.setNextFocusableComponent(btnConnectSourceT);
    // The URL field has no focus-loss handler, so an edit here is kept until another field
    // triggers a rebuild.
    txtUrlT.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtUrlTFocusGained(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 21;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 254;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(14, 6, 0, 10);
    pnlTarget.add(txtUrlT, gridBagConstraints);

    txtPasswordT.setText("masterkey");
    txtPasswordT.setNextFocusableComponent(txtDatabaseT);
    txtPasswordT.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtPasswordTFocusGained(evt);
      }

      @Override
      public void focusLost(FocusEvent evt) {
        txtPasswordTFocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 11;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 254;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(14, 6, 0, 10);
    pnlTarget.add(txtPasswordT, gridBagConstraints);

    // Despite its name and tooltip, this button connects the destination database.
    btnConnectSourceT.setFont(new Font("Tahoma", Font.BOLD, 11));
    btnConnectSourceT.setText("Connect");
    btnConnectSourceT.setToolTipText("Connect Source");
    btnConnectSourceT.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    btnConnectSourceT.setHorizontalTextPosition(SwingConstants.CENTER);
    btnConnectSourceT.setMaximumSize(new Dimension(72, 20));
    btnConnectSourceT.setMinimumSize(new Dimension(72, 20));
    btnConnectSourceT.setNextFocusableComponent(btnStart);
    btnConnectSourceT.setPreferredSize(new Dimension(72, 23));
    btnConnectSourceT.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        btnConnectSourceTActionPerformed(evt);
      }
    });
    // Enter is handled on key release through doClick, so it runs the same action listener as a
    // mouse click.
    btnConnectSourceT.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent evt) {
        btnConnectSourceTKeyReleased(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 23;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.ipadx = 21;
    gridBagConstraints.ipady = 4;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(19, 10, 7, 0);
    pnlTarget.add(btnConnectSourceT, gridBagConstraints);

    // Status label for the destination. The connect handler sets it to green Connected or red Not
    // Connected, and resetDestinationUI sets it to gray.
    lblConnectSourceT.setFont(new Font("Tahoma", Font.BOLD, 11));
    lblConnectSourceT.setHorizontalAlignment(SwingConstants.CENTER);
    lblConnectSourceT.setText("Not Connected");
    lblConnectSourceT.setToolTipText("Connection Status");
    lblConnectSourceT.setAlignmentX(0.5F);
    lblConnectSourceT.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
    lblConnectSourceT.setHorizontalTextPosition(SwingConstants.CENTER);
    lblConnectSourceT.setMaximumSize(new Dimension(258, 23));
    lblConnectSourceT.setMinimumSize(new Dimension(258, 23));
    lblConnectSourceT.setOpaque(true);
    lblConnectSourceT.setPreferredSize(new Dimension(258, 23));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 23;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(19, 6, 7, 10);

    pnlTarget.add(lblConnectSourceT, gridBagConstraints);

    jLabel8.setText("Database");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 13;
    gridBagConstraints.ipadx = 24;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(18, 10, 0, 0);
    pnlTarget.add(jLabel8, gridBagConstraints);

    txtDatabaseT.setText("dbname");
    txtDatabaseT.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtDatabaseTFocusGained(evt);
      }

      @Override
      public void focusLost(FocusEvent evt) {
        txtDatabaseTFocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 13;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 6;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 254;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(15, 6, 0, 10);
    pnlTarget.add(txtDatabaseT, gridBagConstraints);

    jLabel18.setFont(new Font("Verdana", Font.BOLD, 16));
    jLabel18.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel18.setText("Destination Database");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 5;
    gridBagConstraints.ipadx = 152;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 10, 0, 10);
    pnlTarget.add(jLabel18, gridBagConstraints);

    btnBrowseT.setFont(new Font("Tahoma", Font.BOLD, 8));
    btnBrowseT.setText(" ... ");
    btnBrowseT.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        btnBrowseTActionPerformed(evt);
      }
    });

    btnBrowseT.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent evt) {
        btnBrowseTKeyReleased(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 13;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.gridheight = 2;
    // A negative ipadx shrinks the browse button, and the 70-pixel left inset places it to the
    // right of the Database label in the same rows.
    gridBagConstraints.ipadx = -25;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(15, 70, 0, 0);
    pnlTarget.add(btnBrowseT, gridBagConstraints);

    lblInstanceT.setText("Instance");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 15;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(18, 10, 0, 0);
    pnlTarget.add(lblInstanceT, gridBagConstraints);

    // The instance field only rebuilds the URL on focus loss. Unlike the other fields, it has no
    // select-all on focus gain.
    txtInstanceT.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt) {
        txtInstanceTFocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 15;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(15, 6, 0, 10);
    pnlTarget.add(txtInstanceT, gridBagConstraints);

    // The encryption and trust checkboxes are shown only for SQL Server vendors, and each click
    // rebuilds the URL.
    chkEncryptedT.setText("Encrypted Connection");
    chkEncryptedT.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        chkEncryptedTActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 16;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.insets = new Insets(11, 15, 0, 0);
    pnlTarget.add(chkEncryptedT, gridBagConstraints);

    chkTrustServerT.setLabel("Trust Server Certificate");
    chkTrustServerT.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        chkTrustServerTActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 16;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.insets = new Insets(11, 10, 0, 0);
    pnlTarget.add(chkTrustServerT, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 7;
    gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(10, 10, 0, 10);
    // The destination panel sits in column 1 of the top row, beside the source panel.
    pnlContentPane.add(pnlTarget, gridBagConstraints);

    pnlProcess.setMaximumSize(new Dimension(730, 132));
    pnlProcess.setMinimumSize(new Dimension(730, 132));
    pnlProcess.setPreferredSize(new Dimension(730, 132));
    pnlProcess.setRequestFocusEnabled(false);
    pnlProcess.setVerifyInputWhenFocusTarget(false);

    btnStart.setFont(new Font("Tahoma", Font.BOLD, 11));
    btnStart.setText("Start");
    btnStart.setToolTipText("Start Migration Task");
    btnStart.setAlignmentX(0.5F);
    btnStart.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    // Start stays disabled until connectionUpdated sees both sides connected.
    btnStart.setEnabled(false);
    btnStart.setMargin(new Insets(1, 10, 1, 10));
    btnStart.setPreferredSize(new Dimension(72, 23));
    btnStart.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        btnStartActionPerformed(evt);
      }
    });
    btnStart.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent evt) {
        btnStartKeyReleased(evt);
      }
    });

    pbarStatus.setBackground(new Color(244, 244, 244));
    pbarStatus.setForeground(new Color(22, 44, 88));
    pbarStatus.setToolTipText("Migration Task Progress");
    pbarStatus.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    pbarStatus.setDoubleBuffered(true);
    pbarStatus.setFocusable(false);
    pbarStatus.setMaximumSize(new Dimension(474, 23));
    pbarStatus.setMinimumSize(new Dimension(474, 23));
    pbarStatus.setOpaque(true);
    pbarStatus.setPreferredSize(new Dimension(474, 23));
    pbarStatus.setRequestFocusEnabled(false);
    pbarStatus.setStringPainted(true);
    pbarStatus.setVerifyInputWhenFocusTarget(false);

    // The first entry, DEBUG, is selected initially. The selected text is passed unchanged to the
    // batch file.
    cmbLevels.setModel(new DefaultComboBoxModel<String>(new String[] { "DEBUG", "ERROR", "FATAL",
        "INFO", "WARN" }));
    cmbLevels.setToolTipText("Logging Level");
    cmbLevels.setBorder(BorderFactory.createEtchedBorder());
    cmbLevels.setNextFocusableComponent(txtBatchSize);
    cmbLevels.setPreferredSize(new Dimension(84, 23));

    txtBatchSize.setHorizontalAlignment(SwingConstants.CENTER);
    // Matches the static batchSize default of 10.
    txtBatchSize.setText("10");
    txtBatchSize.setToolTipText("Batch Size");
    txtBatchSize.setBorder(BorderFactory.createEtchedBorder());
    txtBatchSize.setMaximumSize(new Dimension(60, 23));
    txtBatchSize.setMinimumSize(new Dimension(60, 23));
    txtBatchSize.setNextFocusableComponent(btnStart);
    txtBatchSize.setPreferredSize(new Dimension(60, 23));
    // Focus gain selects the value, and focus loss replaces an empty or zero value with 1.
    txtBatchSize.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtBatchSizeFocusGained(evt);
      }

      @Override
      public void focusLost(FocusEvent evt) {
        txtBatchSizeFocusLost(evt);
      }
    });
    // keyTyped filters characters before they are inserted, so non-digit characters are dropped.
    txtBatchSize.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent evt) {
        txtBatchSizeKeyTyped(evt);
      }
    });

    // Monospaced text area inside the scroll pane. Each Start clears it and makes it read-only.
    textProcessOutput.setColumns(20);
    textProcessOutput.setFont(new Font("Monospaced", Font.PLAIN, 12));
    textProcessOutput.setRows(5);
    jScrollPane2.setViewportView(textProcessOutput);

    lblBatchSize.setText("Batch Size:");

    GroupLayout pnlProcessLayout = new GroupLayout(pnlProcess);
    pnlProcess.setLayout(pnlProcessLayout);
    // One row holds Start, the log level, the batch-size label and field, and the progress bar.
    // The 279-pixel gap can stretch, and the output area below takes the panel's full width.
    pnlProcessLayout
            .setHorizontalGroup(pnlProcessLayout
                    .createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(
                            GroupLayout.Alignment.TRAILING,
                            pnlProcessLayout
                                    .createSequentialGroup()
                                    .addContainerGap()
                                    .addGroup(
                                            pnlProcessLayout
                                                    .createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                    .addComponent(jScrollPane2)
                                                    .addGroup(
                                                            pnlProcessLayout
                                                                    .createSequentialGroup()
                                                                    .addComponent(btnStart, GroupLayout.PREFERRED_SIZE,
                                                                            72, GroupLayout.PREFERRED_SIZE)
                                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                    .addComponent(cmbLevels, GroupLayout.PREFERRED_SIZE,
                                                                            84, GroupLayout.PREFERRED_SIZE)
                                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
                                                                            279, Short.MAX_VALUE)
                                                                    .addComponent(lblBatchSize)
                                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                                    .addComponent(txtBatchSize, GroupLayout.PREFERRED_SIZE,
                                                                            60, GroupLayout.PREFERRED_SIZE)
                                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                    .addComponent(pbarStatus,
                                                                            GroupLayout.PREFERRED_SIZE, 474,
                                                                            GroupLayout.PREFERRED_SIZE))).addGap(7, 7, 7)));
    // Vertically, the control row is followed by the output area, which starts at 162 pixels and
    // may grow.
    pnlProcessLayout
            .setVerticalGroup(pnlProcessLayout
                    .createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(
                            pnlProcessLayout
                                    .createSequentialGroup()
                                    .addContainerGap()
                                    .addGroup(
                                            pnlProcessLayout
                                                    .createParallelGroup(GroupLayout.Alignment.LEADING)
                                                    .addComponent(btnStart, GroupLayout.PREFERRED_SIZE, 23,
                                                            GroupLayout.PREFERRED_SIZE)
                                                    .addComponent(cmbLevels, GroupLayout.PREFERRED_SIZE, 25,
                                                            GroupLayout.PREFERRED_SIZE)
                                                    .addGroup(
                                                            pnlProcessLayout
                                                                    .createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                                    .addComponent(txtBatchSize,
                                                                            GroupLayout.PREFERRED_SIZE, 23,
                                                                            GroupLayout.PREFERRED_SIZE)
                                                                    .addComponent(lblBatchSize))
                                                    .addComponent(pbarStatus, GroupLayout.PREFERRED_SIZE, 23,
                                                            GroupLayout.PREFERRED_SIZE))
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 162, Short.MAX_VALUE)
                                    .addContainerGap()));

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 2;
    // With weighty 1 and fill BOTH, the process panel takes any extra vertical space in the
    // content panel.
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(6, 10, 10, 10);
    pnlContentPane.add(pnlProcess, gridBagConstraints);

    pnlSource.setLayout(new GridBagLayout());

    jLabel9.setText("VENDOR");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.ipadx = 29;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(11, 10, 0, 0);
    pnlSource.add(jLabel9, gridBagConstraints);

    cmbVendor.setModel(new DefaultComboBoxModel<String>(new String[] { "Firebird", "MSSQL",
            "MySQL or MariaDB", "MSSQL (Windows Authentication)" }));
    cmbVendor.setNextFocusableComponent(txtHost);
    cmbVendor.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent evt) {
        cmbVendorItemStateChanged(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 64;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(9, 7, 0, 10);
    pnlSource.add(cmbVendor, gridBagConstraints);

    jLabel11.setText("HOST");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.ipadx = 43;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(13, 10, 0, 0);
    pnlSource.add(jLabel11, gridBagConstraints);

    jLabel12.setText("PORT");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.ipadx = 43;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(14, 10, 0, 0);
    pnlSource.add(jLabel12, gridBagConstraints);

    lblUser.setText("USER");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 9;
    gridBagConstraints.ipadx = 44;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(15, 10, 0, 0);
    pnlSource.add(lblUser, gridBagConstraints);

    lblPassword.setText("PASSWORD");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 11;
    gridBagConstraints.ipadx = 13;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(17, 10, 0, 0);
    pnlSource.add(lblPassword, gridBagConstraints);

    txtHost.setText("localhost");
    txtHost.setNextFocusableComponent(txtPort);
    txtHost.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtHostFocusGained(evt);
      }

      @Override
      public void focusLost(FocusEvent evt) {
        txtHostFocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 254;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(10, 7, 0, 10);
    pnlSource.add(txtHost, gridBagConstraints);

    txtPort.setText("3050");
    txtPort.setNextFocusableComponent(txtUser);
    txtPort.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtPortFocusGained(evt);
      }

      @Override
      public void focusLost(FocusEvent evt) {
        txtPortFocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 254;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(11, 7, 0, 10);
    pnlSource.add(txtPort, gridBagConstraints);

    txtUser.setText("sysdba");
    txtUser.setNextFocusableComponent(txtPassword);
    txtUser.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtUserFocusGained(evt);
      }

      @Override
      public void focusLost(FocusEvent evt) {
        txtUserFocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 9;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 254;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(12, 7, 0, 10);
    pnlSource.add(txtUser, gridBagConstraints);

    jLabel15.setText("JDBC URL");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 21;
    gridBagConstraints.ipadx = 23;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(17, 10, 0, 0);
    pnlSource.add(jLabel15, gridBagConstraints);

    txtUrl.setText("jdbc:firebirdsql:localhost/3050:");
    txtUrl.setNextFocusableComponent(btnConnectSource);
    txtUrl.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtUrlFocusGained(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 21;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 254;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(14, 7, 0, 10);
    pnlSource.add(txtUrl, gridBagConstraints);

    txtPassword.setText("masterkey");
    txtPassword.setNextFocusableComponent(txtDatabase);
    txtPassword.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtPasswordFocusGained(evt);
      }

      @Override
      public void focusLost(FocusEvent evt) {
        txtPasswordFocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 11;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 254;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(14, 7, 0, 10);
    pnlSource.add(txtPassword, gridBagConstraints);

    btnConnectSource.setFont(new Font("Tahoma", Font.BOLD, 11));
    btnConnectSource.setText("Connect");
    btnConnectSource.setToolTipText("Connect Source");
    btnConnectSource.setAlignmentX(0.5F);
    btnConnectSource.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    btnConnectSource.setHorizontalTextPosition(SwingConstants.CENTER);
    btnConnectSource.setMaximumSize(new Dimension(72, 23));
    btnConnectSource.setMinimumSize(new Dimension(72, 23));
    btnConnectSource.setNextFocusableComponent(cmbVendorT);
    btnConnectSource.setPreferredSize(new Dimension(72, 23));
    btnConnectSource.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        btnConnectSourceActionPerformed(evt);
      }
    });
    btnConnectSource.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent evt) {
        btnConnectSourceKeyReleased(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 23;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.ipadx = 21;
    gridBagConstraints.ipady = 4;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(19, 10, 7, 0);
    pnlSource.add(btnConnectSource, gridBagConstraints);

    lblConnectSource.setFont(new Font("Tahoma", Font.BOLD, 11));
    lblConnectSource.setHorizontalAlignment(SwingConstants.CENTER);
    lblConnectSource.setText("Not Connected");
    lblConnectSource.setToolTipText("Connection Status");
    lblConnectSource.setAlignmentX(0.5F);
    lblConnectSource.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
    lblConnectSource.setHorizontalTextPosition(SwingConstants.CENTER);
    lblConnectSource.setMaximumSize(new Dimension(258, 23));
    lblConnectSource.setMinimumSize(new Dimension(258, 23));
    lblConnectSource.setOpaque(true);
    lblConnectSource.setPreferredSize(new Dimension(258, 23));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 23;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(19, 7, 7, 10);
    pnlSource.add(lblConnectSource, gridBagConstraints);

    jLabel16.setText("Database");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 13;
    gridBagConstraints.ipadx = 24;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(18, 10, 0, 0);
    pnlSource.add(jLabel16, gridBagConstraints);

    txtDatabase.setText("dbname");
    txtDatabase.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        txtDatabaseFocusGained(evt);
      }

      @Override
      public void focusLost(FocusEvent evt) {
        txtDatabaseFocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 13;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 4;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 254;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(15, 7, 0, 10);
    pnlSource.add(txtDatabase, gridBagConstraints);

    jLabel17.setFont(new Font("Verdana", Font.BOLD, 16));
    jLabel17.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel17.setText("Source Database");
    jLabel17.setToolTipText("Source Database");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 5;
    gridBagConstraints.ipadx = 190;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 10, 0, 10);
    pnlSource.add(jLabel17, gridBagConstraints);

    btnBrowse.setFont(new Font("Tahoma", Font.BOLD, 8));
    btnBrowse.setText(" ... ");
    btnBrowse.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        btnBrowseActionPerformed(evt);
      }
    });
    btnBrowse.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent evt) {
        btnBrowseKeyReleased(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 13;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.ipadx = -25;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(15, 70, 0, 0);
    pnlSource.add(btnBrowse, gridBagConstraints);

    lblInstance.setText("Instance");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 15;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(18, 10, 0, 0);
    pnlSource.add(lblInstance, gridBagConstraints);

    txtInstance.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt) {
        txtInstanceFocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 15;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(15, 7, 0, 10);
    pnlSource.add(txtInstance, gridBagConstraints);

    chkEncryptedS.setText("Encrypted Connection");
    chkEncryptedS.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        chkEncryptedSActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 16;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.insets = new Insets(11, 15, 0, 0);
    pnlSource.add(chkEncryptedS, gridBagConstraints);

    chkTrustServerS.setLabel("Trust Server Certificate");
    chkTrustServerS.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        chkTrustServerSActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 16;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.insets = new Insets(11, 10, 0, 0);
    pnlSource.add(chkTrustServerS, gridBagConstraints);
    chkTrustServerS.getAccessibleContext().setAccessibleDescription("");

    // Source panel in the top-left cell. Both top panels have weightx 1, so they share the
    // available width.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 7;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(10, 10, 0, 0);
    pnlContentPane.add(pnlSource, gridBagConstraints);

    getContentPane().add(pnlContentPane, BorderLayout.CENTER);

    // pack sizes the frame from the preferred sizes of its components.
    pack();
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Refreshes the destination side for the vendor at vendorIndex. The browse button shows only for
   * Firebird, the instance field and both checkboxes only for SQL Server, and user and password
   * are hidden for Windows authentication. It then rebuilds the URL from the current fields,
   * replacing anything typed into the URL field. Port, user and password are not changed here;
   * cmbVendorTItemStateChanged sets them before calling it.
   */
  private void changeVendorSettingsT(int vendorIndex) {
    DBType db = DBType.byIndex(vendorIndex);

    btnBrowseT.setVisible(db.isFirebird());
    txtInstanceT.setVisible(db.isSQLServer());
    lblInstanceT.setVisible(db.isSQLServer());
    chkEncryptedT.setVisible(db.isSQLServer());
    chkTrustServerT.setVisible(db.isSQLServer());
    txtUserT.setVisible(!db.isSQLServerWinAuth());
    lblUserT.setVisible(!db.isSQLServerWinAuth());
    txtPasswordT.setVisible(!db.isSQLServerWinAuth());
    lblPasswordT.setVisible(!db.isSQLServerWinAuth());

    String host = txtHostT.getText();
    String port = txtPortT.getText();
    String database = txtDatabaseT.getText();
    // A port made only of spaces counts as undefined and is left out of the URL. A defined port is
    // inserted untrimmed.
    boolean portDefined = port.trim().length() > 0;
    // Vendor-specific JDBC prefix from DBType, placed before the host.
    String prefix = db.connectionStringPrefix;
    String instance = txtInstanceT.getText();
    boolean instanceDefined = instance.trim().length() > 0;
    boolean encrypt = chkEncryptedT.isSelected();
    boolean trust = chkTrustServerT.isSelected();

    String url =
            buildConnectionString(db, host, prefix, port, portDefined, database, instance,
                    instanceDefined, encrypt, trust);

    txtUrlT.setText(url);
  }

  /**
   * Source-side twin of changeVendorSettingsT, with the same visibility rules and URL rebuild
   * applied to the source fields.
   */
  private void changeVendorSettings(int vendorIndex) {
    DBType db = DBType.byIndex(vendorIndex);

    btnBrowse.setVisible(db.isFirebird());
    txtInstance.setVisible(db.isSQLServer());
    lblInstance.setVisible(db.isSQLServer());
    chkEncryptedS.setVisible(db.isSQLServer());
    chkTrustServerS.setVisible(db.isSQLServer());
    txtUser.setVisible(!db.isSQLServerWinAuth());
    lblUser.setVisible(!db.isSQLServerWinAuth());
    txtPassword.setVisible(!db.isSQLServerWinAuth());
    lblPassword.setVisible(!db.isSQLServerWinAuth());

    String host = txtHost.getText();
    String prefix = db.connectionStringPrefix;
    String port = txtPort.getText();
    boolean portDefined = port.trim().length() > 0;
    String database = txtDatabase.getText();
    String instance = txtInstance.getText();
    boolean instanceDefined = instance.trim().length() > 0;
    boolean encrypt = chkEncryptedS.isSelected();
    boolean trust = chkTrustServerS.isSelected();

    String url =
            buildConnectionString(db, host, prefix, port, portDefined, database, instance,
                    instanceDefined, encrypt, trust);

    txtUrl.setText(url);
  }

  /**
   * Builds the shown JDBC URL from the prefix, host, optional port and database, plus
   * vendor-specific extras; flags the vendor does not use are ignored. With host srv, port 1500,
   * database app, instance I1 and encryption on, MSSQL gives prefix +
   * srv:1500;databaseName=app;instanceName=I1;Encrypt=true. The Windows-authentication variant
   * adds ;integratedSecurity=true right after the database name. Firebird puts a slash before the
   * port and a colon before the database: prefix + srv/1500:app.
   */
  private String buildConnectionString(DBType db, String host, String prefix,
          String port, boolean portDefined, String database, String instance,
          boolean instanceDefined, boolean encrypted, boolean trustServer) {

    String url = null;
    switch (db) {

      case FIREBIRD:

        url =
                prefix + host + ((portDefined) ? ("/" + port) : "") + ":"
                        + database;

        break;

      case MSSQL:

        url =
                prefix
                        + host
                        + ((portDefined) ? (":" + port) : "")
                        + ";databaseName="
                        + database
                        + ((instanceDefined) ? (";instanceName=" + instance) : "")
                        + (encrypted ? ";Encrypt=true" : "")
                        + (trustServer ? ";TrustServerCertificate=true" : "");
        break;
      case MYSQL:

        // MySQL appends the JVM's default time-zone ID. For example, it gives prefix +
        // srv:1500/app?serverTimezone=UTC when the default zone is UTC.
        url =
                prefix
                        + host
                        + ((portDefined) ? (":" + port) : "")
                        + "/"
                        + database
                        + "?serverTimezone="
                        + TimeZone.getDefault().getID();

        break;

      case MSSQL_WIN_AUTH:

        url =
                prefix
                        + host
                        + ((portDefined) ? (":" + port) : "")
                        + ";databaseName="
                        + database
                        + ";integratedSecurity=true"
                        + ((instanceDefined) ? (";instanceName=" + instance) : "")
                        + (encrypted ? ";Encrypt=true" : "")
                        + (trustServer ? ";TrustServerCertificate=true" : "");
        break;

      // Any other DBType leaves url null.
      default:
        break;
    }
    return url;
  }

  /**
   * Runs for both the deselect and the select event of one vendor change. Each run reads the
   * current index, so both give the same result. The vendor's default port, user and password
   * overwrite what was typed, and then visibility and the URL are refreshed.
   */
  private void cmbVendorTItemStateChanged(ItemEvent evt) {

    int selectedIndex = cmbVendorT.getSelectedIndex();
    DBType db = DBType.byIndex(selectedIndex);
    txtPortT.setText(db.defaultPort);
    txtUserT.setText(db.defaultUser);
    txtPasswordT.setText(db.defaultPassword);

    changeVendorSettingsT(selectedIndex);
  }

  /**
   * Builds a new destination connection object from the vendor, the URL field as shown, the
   * database, the user and the password, and tests it. The object replaces targetConnect even when
   * the test fails. A failure shows the exception message in a dialog and leaves targetReady
   * false. User and password are passed even when they are hidden for Windows authentication.
   */
  private void btnConnectSourceTActionPerformed(ActionEvent evt) {

    targetConnect =
            new JDBCCommonDatabasePlatform(DBType.byIndex(cmbVendorT.getSelectedIndex()),
                    txtUrlT.getText(), txtDatabaseT.getText(), txtUserT.getText(), String.valueOf(
                            txtPasswordT.getPassword()));
    try {
      targetConnect.tryConnect();
      targetReady = true;
    } catch (Exception e) {
      targetReady = false;
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    // The label text Connected is also what btnStartActionPerformed compares, so the two strings
    // must change together.
    if (targetReady) {
      lblConnectSourceT.setText("Connected");
      lblConnectSourceT.setBackground(new Color(76, 175, 80));
      lblConnectSourceT.setForeground(Color.white);
    } else {
      lblConnectSourceT.setText("Not Connected");
      lblConnectSourceT.setBackground(new Color(244, 67, 54));
      lblConnectSourceT.setForeground(Color.white);
    }

    // Re-evaluates whether Start is enabled and, when both sides are ready, checks the collations.
    connectionUpdated();
    lblConnectSourceT.setOpaque(true);
  }

  /**
   * Each destination field's focus loss rebuilds the destination URL so that it reflects the edit.
   */
  private void txtHostTFocusLost(FocusEvent evt) {

    changeVendorSettingsT(cmbVendorT.getSelectedIndex());
  }

  private void txtPortTFocusLost(FocusEvent evt) {

    changeVendorSettingsT(cmbVendorT.getSelectedIndex());
  }

  private void txtUserTFocusLost(FocusEvent evt) {

    changeVendorSettingsT(cmbVendorT.getSelectedIndex());
  }

  private void txtPasswordTFocusLost(FocusEvent evt) {

    changeVendorSettingsT(cmbVendorT.getSelectedIndex());
  }

  private void txtDatabaseTFocusLost(FocusEvent evt) {

    changeVendorSettingsT(cmbVendorT.getSelectedIndex());
  }

  /**
   * Source counterpart of cmbVendorTItemStateChanged: defaults overwrite port, user and password,
   * and then the source URL is rebuilt.
   */
  private void cmbVendorItemStateChanged(ItemEvent evt) {

    int selectedIndex = cmbVendor.getSelectedIndex();
    DBType db = DBType.byIndex(selectedIndex);
    txtPort.setText(db.defaultPort);
    txtUser.setText(db.defaultUser);
    txtPassword.setText(db.defaultPassword);

    changeVendorSettings(selectedIndex);

  }

  private void txtHostFocusLost(FocusEvent evt) {

    changeVendorSettings(cmbVendor.getSelectedIndex());
  }

  private void txtPortFocusLost(FocusEvent evt) {

    changeVendorSettings(cmbVendor.getSelectedIndex());
  }

  private void txtUserFocusLost(FocusEvent evt) {

    changeVendorSettings(cmbVendor.getSelectedIndex());
  }

  private void txtPasswordFocusLost(FocusEvent evt) {

    changeVendorSettings(cmbVendor.getSelectedIndex());
  }

  /**
   * Source counterpart of the destination connect handler. The new object replaces sourceConnect
   * whatever the outcome, and sourceReady records whether tryConnect returned without throwing.
   */
  private void btnConnectSourceActionPerformed(ActionEvent evt) {

    sourceConnect =
            new JDBCCommonDatabasePlatform(DBType.byIndex(cmbVendor.getSelectedIndex()),
                    txtUrl.getText(), txtDatabase.getText(), txtUser.getText(), String.valueOf(
                            txtPassword.getPassword()));
    try {
      sourceConnect.tryConnect();
      sourceReady = true;
    } catch (Exception e) {
      sourceReady = false;
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    if (sourceReady) {
      lblConnectSource.setText("Connected");
      lblConnectSource.setBackground(new Color(76, 175, 80));
      lblConnectSource.setForeground(Color.white);
    } else {
      lblConnectSource.setText("Not Connected");
      lblConnectSource.setBackground(new Color(244, 67, 54));
      lblConnectSource.setForeground(Color.white);
    }
    connectionUpdated();
    lblConnectSource.setOpaque(true);

  }

  private void txtDatabaseFocusLost(FocusEvent evt) {

    changeVendorSettings(cmbVendor.getSelectedIndex());
  }

  /**
   * Runs a migration only when both connection objects exist and both status labels read
   * Connected. It locks the form, writes kettle.properties and hands the batch run to a
   * SwingWorker. The handler returns right after execute, so the event thread stays free while the
   * batch runs.
   */
  private void btnStartActionPerformed(ActionEvent evt) {

    if (sourceConnect == null || targetConnect == null

    || !lblConnectSource.getText().equals("Connected")
            || !lblConnectSourceT.getText().equals("Connected")) {
      return;
    }

    // Read on the event thread before the form is locked. The worker later reads logLevel and
    // batchSize from its own thread.
    logLevel = cmbLevels.getSelectedItem().toString();

    // Parsed as a decimal int, so the text 250 gives a batchSize of 250.
    batchSize = Integer.parseInt(txtBatchSize.getText());

    // The form is locked before the properties are written. If writing fails, the method unlocks
    // it again and returns without running the migration.
    btnStart.setEnabled(false);

    pbarStatus.setStringPainted(true);

    pbarStatus.setString("Migration in progress");

    // Indeterminate mode animates the bar without a value; done switches it back.
    pbarStatus.setIndeterminate(true);

    textProcessOutput.setText("");
    textProcessOutput.setToolTipText("");
    textProcessOutput.setEditable(false);

    // Disables the main controls of both sides. propertyChange re-enables them when the worker is
    // done.
    toggleSourceUI(false);

    toggleDestinationUI(false);

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // The catch restores everything the lines above changed except the output area, which stays
    // cleared.
    try {
      storeKettleProperties();
    } catch (IOException e) {
      e.printStackTrace();
      pbarStatus.setIndeterminate(false);
      pbarStatus.setString("Error");
      toggleSourceUI(true);
      toggleDestinationUI(true);
      btnStart.setEnabled(true);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      return;
    }

    // doInBackground runs on a worker thread, and done runs on the event thread.
    SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

      @Override
      protected Object doInBackground() throws Exception {
        try {
          // Locates the folder that holds the jar. URI.getPath decodes escapes such as %20, so a
          // folder name with spaces still resolves.
          CodeSource codeSource = getClass().getProtectionDomain().getCodeSource();
          URL location = codeSource.getLocation();
          URI uri = location.toURI();
          String path = uri.getPath();
          File jar = new File(path);
          File dir = jar.getParentFile();
          File batch = new File(dir, "Run Data Migration.bat");
          // When the batch file is missing, a dialog is shown and the worker returns. done and the
          // DONE state change still follow, so the bar reads Done and both sides are reset.
          if (!batch.exists()) {
            JOptionPane.showMessageDialog(XMiGUI.this, "File not found "
                    + batch.getAbsolutePath(), "File not found", JOptionPane.ERROR_MESSAGE);
            return null;
          }

          // Runs the batch file through cmd /C, which exits when the batch finishes, with the log
          // level and batch size as its two arguments. The working directory is the jar folder
          // checked above, so cmd finds the file name there.
          ProcessBuilder pb = new ProcessBuilder("cmd", "/C", "Run Data Migration.bat", logLevel,
                  String.valueOf(batchSize));
          pb.directory(dir);

          // start throws IOException if cmd cannot be launched. The catch below prints it, and the
          // worker ends normally.
          Process process = pb.start();

          // Mirror the process output into the text area, keeping at most 1000 lines
          PrintStream logStream = new PrintStream(new OutputStream() {

            @Override
            public void write(int b) throws IOException {
              // A single byte goes through the array overload as a one-byte array.
              write(new byte[] { (byte) b }, 0, 1);
            }

            // Every write schedules its own task on the event thread. PrintStream writes whole
            // encoded characters at a time, so each write is decoded with the charset that encoded
            // it, and output is ordered as written.
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
              final String text = new String(b, off, len);
              SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                  textProcessOutput.append(text);
                  // Trimming happens in each write task. Once the area passes 1000 lines, the
                  // first line and its line break are removed; for example, 1001 lines become 1000
                  // after one removal.
                  if (textProcessOutput.getLineCount() > 1000) {
                    int end = 0;
                    try {
                      end = textProcessOutput.getLineEndOffset(0);
                      textProcessOutput.replaceRange("", 0, end);
                    } catch (BadLocationException e) {
                      e.printStackTrace();
                    }
                  }
                }
              });
            };
          });
          // Each stream is drained on its own thread, so neither pipe fills up and blocks the
          // batch process. Both threads print to the same PrintStream, whose println keeps each
          // line whole, so standard output and error lines interleave but are not split.
          inheritIO(process.getInputStream(), logStream);

          inheritIO(process.getErrorStream(), logStream);
          // Blocks the worker thread until cmd exits.
          process.waitFor();

        } catch (IOException e) {
          // Only IOException is caught here. An InterruptedException from waitFor or a
          // URISyntaxException escapes doInBackground; SwingWorker keeps it, and done still runs.
          e.printStackTrace();
        }

        return null;
      }

      @Override
      protected void done() {
        // Runs on the event thread after doInBackground returns or throws. The bar and cursor are
        // restored here; propertyChange unlocks and resets both sides on the DONE state.
        pbarStatus.setIndeterminate(false);
        pbarStatus.setString("Done");
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }

    };

    // The frame receives the worker's state and progress changes through propertyChange. execute
    // then schedules doInBackground.
    worker.addPropertyChangeListener(this);
    worker.execute();

  }

  /**
   * Starts a thread that copies src to dest line by line until src reaches end of stream, which
   * happens when the process closes it. Scanner decodes with the platform default charset, and
   * println ends each copied line with the platform line separator.
   */
  private static void inheritIO(final InputStream src, final PrintStream dest) {

    new Thread(new Runnable() {

      @Override
      public void run() {
        Scanner sc = new Scanner(src);

        while (sc.hasNextLine()) {
          dest.println(sc.nextLine());
        }
      }
    }).start();
  }

  /**
   * Writes both sides' settings into kettle/.kettle/kettle.properties beside the jar. Existing
   * entries are loaded first, every DB_IN_ and DB_OUT_ value is blanked, and the chosen vendors'
   * keys are set, so keys with other names survive. The old file is renamed to a timestamped
   * backup before the new one is written. Only a failure to locate the jar or to write the file is
   * thrown; load and rename problems show dialogs and the method continues.
   */
  private void storeKettleProperties() throws IOException {

    // Sorted keys so the stored file is written in alphabetical order
    Properties dotKettle = new Properties() {
      @Override
      public synchronized Enumeration<Object> keys() {
        // Properties.store enumerates keys() on Java 8 and entrySet() on Java 9 and later, so both
        // are sorted.
        return Collections.enumeration(new TreeSet<>(super.keySet()));
      }

      @Override
      public Set<Map.Entry<Object, Object>> entrySet() {
        // Ordered by key text. The keys are distinct strings, so no entry is lost in the TreeSet.
        Set<Map.Entry<Object, Object>> sorted =
                new TreeSet<>(Comparator.comparing(entry -> entry.getKey().toString()));
        sorted.addAll(super.entrySet());
        return sorted;
      }
    };
    // kettle/.kettle is looked up next to the jar, the folder that the batch file runs in.
    File jar;
    try {
      jar = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (URISyntaxException e) {
      // Wrapped so that the IOException catch in btnStartActionPerformed also covers a bad jar
      // location.
      throw new IOException(e);
    }
    File ktlDir = new File(jar.getParentFile(), "kettle");
    File dotKtlDir = new File(ktlDir, ".kettle");
    File file = new File(dotKtlDir, "kettle.properties");

    // Without an existing file, the properties start empty and only the keys set below are
    // written.
    if (file.exists()) {

      try (FileInputStream in = new FileInputStream(file)) {

        // A load error shows a dialog, and writing continues with whatever was loaded before the
        // error.
        dotKettle.load(in);
        // Values are blanked rather than removed, so keys of a vendor chosen in an earlier run
        // stay in the file with empty values. For example, after a run with one source vendor and
        // then another, the first vendor's DB_IN_ keys remain but are empty.
        cleanValuesForPrefixes(dotKettle, DB_IN_, DB_OUT_);

      } catch (Exception e) {

        JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

      }
    }

    // Preparing input

    DBType sourceDb = DBType.byIndex(cmbVendor.getSelectedIndex());

    // With Windows authentication, the user and password fields are cleared on the form itself.
    // USER and PASS are therefore written empty, and the cleared fields stay empty afterwards.
    if (sourceDb.isSQLServerWinAuth()) {
      txtUser.setText("");
      txtPassword.setText("");
    }

    // Source keys take the form DB_IN_ + vendor prefix + suffix, for example DB_IN_ + prefix +
    // HOST for the host.
    String prefix = DB_IN_ + sourceDb.kettleVariablePrefix;

    dotKettle.setProperty(prefix + "HOST", txtHost.getText());
    dotKettle.setProperty(prefix + "DB", txtDatabase.getText());
    dotKettle.setProperty(prefix + "PORT", txtPort.getText());
    dotKettle.setProperty(prefix + "USER", txtUser.getText());
    dotKettle.setProperty(prefix + "PASS", String.valueOf(txtPassword.getPassword()));

    // The instance, integrated-security, encryption and trust keys are written only for SQL Server
    // vendors. INTEGRATED_SECURITY records whether the Windows-authentication entry is chosen.
    if (sourceDb.isSQLServer()) {

      dotKettle.setProperty(prefix + "INST", txtInstance.getText());

      dotKettle.setProperty(prefix + "INTEGRATED_SECURITY", String.valueOf(sourceDb
              .isSQLServerWinAuth()));

      dotKettle.setProperty(prefix + "ENCRYPT", String.valueOf(chkEncryptedS.isSelected()));

      dotKettle
              .setProperty(prefix + "TRUST_CERTIFICATE", String.valueOf(chkTrustServerS
                      .isSelected()));
    }

    // Preparing Output

    DBType targetDB = DBType.byIndex(cmbVendorT.getSelectedIndex());

    // The destination uses the same clearing and key layout, under DB_OUT_.
    if (targetDB.isSQLServerWinAuth()) {
      txtUserT.setText("");
      txtPasswordT.setText("");
    }

    String destPrefix = DB_OUT_ + targetDB.kettleVariablePrefix;

    dotKettle.setProperty(destPrefix + "HOST", txtHostT.getText());
    dotKettle.setProperty(destPrefix + "DB", txtDatabaseT.getText());
    dotKettle.setProperty(destPrefix + "PORT", txtPortT.getText());
    dotKettle.setProperty(destPrefix + "USER", txtUserT.getText());
    dotKettle.setProperty(destPrefix + "PASS", String.valueOf(txtPasswordT.getPassword()));

    if (targetDB.isSQLServer()) {

      dotKettle.setProperty(destPrefix + "INST", txtInstanceT.getText());

      dotKettle.setProperty(destPrefix + "INTEGRATED_SECURITY", String.valueOf(targetDB
              .isSQLServerWinAuth()));

      dotKettle.setProperty(destPrefix + "ENCRYPT", String.valueOf(chkEncryptedT.isSelected()));

      dotKettle
              .setProperty(destPrefix + "TRUST_CERTIFICATE", String.valueOf(chkTrustServerT
                      .isSelected()));
    }

    // Fixed keys, written on every run whatever the vendors.
    dotKettle.setProperty("CHOOSE_CREATE", "");
    dotKettle.setProperty("KETTLE_EMPTY_STRING_DIFFERS_FROM_NULL", "Y");

    // The current file is renamed to kettle.properties followed by a dot and the current time in
    // milliseconds, so each run keeps one more backup beside the new file.
    boolean backedUp =
            file.renameTo(new File(file.getParentFile(),
                    "kettle.properties." + System.currentTimeMillis()));

    // renameTo returns false when the rename does not happen, including when no file exists yet.
    // The dialog is informational, and writing continues.
    if (!backedUp) {

      JOptionPane.showMessageDialog(this, "Backup files for " + file.getAbsolutePath(),
              "kettle.properties", JOptionPane.ERROR_MESSAGE);

    }

    // Overwrites or creates kettle/.kettle/kettle.properties next to the jar.
    // The .kettle directory must already exist, or opening the stream fails: a dialog is shown and
    // the failure is passed on, so Start runs no migration.
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
      // store writes the comment line, then a timestamp comment, then the entries in key order
      // through the sorted overrides above, escaping characters as the properties format requires.
      dotKettle.store(out, "This file is generated by Migration UI");
    } catch (IOException e) {

      JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

      throw e;

    }
  }

  /**
   * Sets every property whose name starts with any of the prefixes to an empty string.
   * stringPropertyNames returns a separate set, so setting values while looping over it does not
   * disturb the iteration.
   */
  private void cleanValuesForPrefixes(Properties dotKettle, String... prefixes) {
    Set<String> propertyNames = dotKettle.stringPropertyNames();
    for (String propertyName : propertyNames) {
      for (String prefix : prefixes) {
        if (propertyName.startsWith(prefix)) {
          dotKettle.setProperty(propertyName, "");
        }
      }
    }
  }

  /**
   * Warns when the two databases differ in case sensitivity, as judged by isCaseSensitive on their
   * collation names; the warning does not block the run. connectionUpdated calls it only when both
   * sides are ready, so both connection objects exist. Any exception from reading a collation is
   * shown in an error dialog.
   */
  private void validateDBCollation() {

    try {
      String sourceCollation = sourceConnect.readCollation();
      String targetCollation = targetConnect.readCollation();

      if (isCaseSensitive(sourceCollation) != isCaseSensitive(targetCollation)) {
        JOptionPane.showMessageDialog(this,
                "Source and Destination database might have different case sensitivity"
                        + "\nSource: " + sourceCollation + "\nDestination: " + targetCollation,
                "Case Sensitivity Warning", JOptionPane.WARNING_MESSAGE);
      }
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

  }

  /**
   * Treats a collation as case-insensitive when its name contains _CI in any letter case. For
   * example, Latin1_General_CI_AS and utf8mb4_general_ci count as insensitive, while utf8mb4_bin
   * counts as sensitive.
   */
  private boolean isCaseSensitive(String collation) {
    return !collation.toUpperCase().contains("_CI");
  }

  /**
   * Selecting all on focus gain lets typing replace the whole value. Each focus-gained handler
   * below does the same for its field.
   */
  private void txtHostFocusGained(java.awt.event.FocusEvent evt) {

    txtHost.selectAll();
  }

  private void txtHostTFocusGained(java.awt.event.FocusEvent evt) {

    txtHostT.selectAll();
  }

  private void txtPortFocusGained(java.awt.event.FocusEvent evt) {

    txtPort.selectAll();
  }

  private void txtPortTFocusGained(java.awt.event.FocusEvent evt) {

    txtPortT.selectAll();
  }

  private void txtUserFocusGained(java.awt.event.FocusEvent evt) {

    txtUser.selectAll();
  }

  private void txtUserTFocusGained(java.awt.event.FocusEvent evt) {

    txtUserT.selectAll();
  }

  private void txtPasswordFocusGained(java.awt.event.FocusEvent evt) {

    txtPassword.selectAll();
  }

  private void txtPasswordTFocusGained(java.awt.event.FocusEvent evt) {

    txtPasswordT.selectAll();
  }

  private void txtDatabaseFocusGained(java.awt.event.FocusEvent evt) {

    txtDatabase.selectAll();
  }

  private void txtDatabaseTFocusGained(java.awt.event.FocusEvent evt) {

    txtDatabaseT.selectAll();
  }

  /**
   * Puts the caret at the end so that the tail of a long URL, where the database name and options
   * sit, is visible.
   */
  private void txtUrlFocusGained(java.awt.event.FocusEvent evt) {

    txtUrl.setCaretPosition(txtUrl.getText().length());
  }

  private void txtUrlTFocusGained(java.awt.event.FocusEvent evt) {

    txtUrlT.setCaretPosition(txtUrlT.getText().length());
  }

  /**
   * Enter on a focused button clicks it, and doClick runs the action listeners just as a mouse
   * click would. The other key-released handlers below do the same for their buttons.
   */
  private void btnConnectSourceKeyReleased(java.awt.event.KeyEvent evt) {

    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
      btnConnectSource.doClick();
    }
  }

  private void btnConnectSourceTKeyReleased(java.awt.event.KeyEvent evt) {

    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
      btnConnectSourceT.doClick();
    }
  }

  private void btnStartKeyReleased(java.awt.event.KeyEvent evt) {

    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
      btnStart.doClick();
    }
  }

  /**
   * Lets the user pick the source database file and writes its absolute path into the database
   * field. The filter shows directories, files without an extension and files ending in .dbf in
   * any case; for example, data.DBF and README show, but data.fdb does not. Whether or not a file
   * is chosen, the source URL is rebuilt and focus moves past the database field.
   */
  private void btnBrowseActionPerformed(java.awt.event.ActionEvent evt) {

    JFileChooser fileChooser = new JFileChooser();

    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

    fileChooser.setFileFilter(new FileFilter() {

      public boolean accept(File f) {
        if (f.isDirectory()) {
          return true;
        } else {
          final String[] fileNameParts = f.getName().split("\\.");
          String extension =
                  fileNameParts.length > 1 ? fileNameParts[fileNameParts.length - 1] : "";
          if (extension.equals("")) {
            return true;
          }

          if (extension != null) {
            if (extension.equalsIgnoreCase("dbf")) {
              return true;
            } else {
              return false;
            }
          }
        }
        return false;
      }

      public String getDescription() {
        return "Select Firebird Database File";
      }
    });

    // Starts in the first of two fixed install folders that exists. If neither exists, the chooser
    // keeps its default folder.
    File dir = new File("C:\\Program Files (x86)\\SoldeRia\\SoldeRia Server\\db");
    if (dir.exists()) {
      fileChooser.setCurrentDirectory(dir);
    } else {
      dir = new File("C:\\Program Files\\SoldeRia\\SoldeRia Server\\db");
      if (dir.exists()) {
        fileChooser.setCurrentDirectory(dir);
      }
    }
    int returnValue = fileChooser.showOpenDialog(this);

    if (returnValue == JFileChooser.APPROVE_OPTION) {
      txtDatabase.setText(fileChooser.getSelectedFile().getAbsolutePath());
    }

    // Focus is placed on the database field and then transferred, so the next component in the tab
    // order receives it.
    txtDatabase.requestFocus();
    changeVendorSettings(cmbVendor.getSelectedIndex());
    txtDatabase.transferFocus();
  }

  /**
   * Destination twin of btnBrowseActionPerformed with the same filter, except that the chooser
   * opens in its default folder.
   */
  private void btnBrowseTActionPerformed(java.awt.event.ActionEvent evt) {

    JFileChooser fileChooser = new JFileChooser();

    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

    fileChooser.setFileFilter(new FileFilter() {

      public boolean accept(File f) {
        if (f.isDirectory()) {
          return true;
        } else {
          final String[] fileNameParts = f.getName().split("\\.");
          String extension =
                  fileNameParts.length > 1 ? fileNameParts[fileNameParts.length - 1] : "";
          if (extension.equals("")) {
            return true;
          }

          if (extension != null) {
            if (extension.equalsIgnoreCase("dbf")) {
              return true;
            } else {
              return false;
            }
          }
        }
        return false;
      }

      public String getDescription() {
        return "Select Firebird Database File";
      }
    });

    int returnValue = fileChooser.showOpenDialog(this);
    if (returnValue == JFileChooser.APPROVE_OPTION) {
      txtDatabaseT.setText(fileChooser.getSelectedFile().getAbsolutePath());

    }
    txtDatabaseT.requestFocus();
    changeVendorSettingsT(cmbVendorT.getSelectedIndex());
    txtDatabaseT.transferFocus();
  }

  private void btnBrowseKeyReleased(java.awt.event.KeyEvent evt) {

    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
      btnBrowse.doClick();
    }
  }

  private void btnBrowseTKeyReleased(java.awt.event.KeyEvent evt) {

    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
      btnBrowseT.doClick();
    }
  }

  /**
   * Consumes any typed character that is not a digit, so it is never inserted.
   */
  private void txtBatchSizeKeyTyped(java.awt.event.KeyEvent evt) {

    if (!Character.isDigit(evt.getKeyChar())) {
      evt.consume();
    }
  }

  private void txtBatchSizeFocusGained(java.awt.event.FocusEvent evt) {

    txtBatchSize.selectAll();
  }

  /**
   * Replaces an empty value, or one that parses to zero, with 1. For example, 0 or 000 become 1,
   * while 7 is kept.
   */
  private void txtBatchSizeFocusLost(java.awt.event.FocusEvent evt) {

    if ((txtBatchSize.getText().length() == 0) || (Integer.parseInt(txtBatchSize.getText()) == 0)) {

      txtBatchSize.setText("1");

    }
  }

  /**
   * Instance and checkbox changes rebuild the URL, because they add or remove the instanceName,
   * Encrypt and TrustServerCertificate parts.
   */
  private void txtInstanceFocusLost(java.awt.event.FocusEvent evt) {

    changeVendorSettings(cmbVendor.getSelectedIndex());
  }

  private void txtInstanceTFocusLost(java.awt.event.FocusEvent evt) {

    changeVendorSettingsT(cmbVendorT.getSelectedIndex());
  }

  private void chkEncryptedSActionPerformed(java.awt.event.ActionEvent evt) {

    changeVendorSettings(cmbVendor.getSelectedIndex());
  }

  private void chkTrustServerSActionPerformed(java.awt.event.ActionEvent evt) {

    changeVendorSettings(cmbVendor.getSelectedIndex());
  }

  private void chkEncryptedTActionPerformed(java.awt.event.ActionEvent evt) {

    changeVendorSettingsT(cmbVendorT.getSelectedIndex());
  }

  private void chkTrustServerTActionPerformed(java.awt.event.ActionEvent evt) {

    changeVendorSettingsT(cmbVendorT.getSelectedIndex());
  }

  /**
   * Called after every connect attempt on either side. A successful reconnect while the other side
   * is ready runs the collation check again.
   */
  private void connectionUpdated() {

    // Both flags are set in the connect handlers and cleared when a run resets the form, so Start
    // becomes enabled only after both sides have connected.
    boolean ready = targetReady && sourceReady;

    btnStart.setEnabled(ready);

    if (ready) {
      validateDBCollation();
    }
  }

  /**
   * Handles the worker's bound properties on the event thread. A progress change makes the bar
   * determinate and shows the value, and the DONE state unlocks both sides and resets them.
   */
  @Override
  public void propertyChange(PropertyChangeEvent pce) {

    final String eventProp = pce.getPropertyName();

    // The names compared here, progress and state, are the ones SwingWorker fires.
    if (eventProp.equals("progress")) {
      pbarStatus.setIndeterminate(false);

      pbarStatus.setValue((Integer) pce.getNewValue());
    } else if (eventProp.equals("state")) {
      if (SwingWorker.StateValue.DONE == pce.getNewValue()) {
        // migration done: both sides are unlocked and must be connected again before the next run
        toggleSourceUI(true);
        toggleDestinationUI(true);
        // After the reset, both status labels read Not Connected and both ready flags are false,
        // so Start stays disabled until each side connects again.
        resetSourceUI();
        resetDestinationUI();
      }
    }

  }

  /**
   * Enables or disables the source vendor, text fields, URL and Connect button together.
   * btnStartActionPerformed calls it with false, and propertyChange calls it with true.
   */
  private void toggleSourceUI(boolean enableState) {

    cmbVendor.setEnabled(enableState);

    txtHost.setEnabled(enableState);

    txtPort.setEnabled(enableState);

    txtUser.setEnabled(enableState);

    txtPassword.setEnabled(enableState);

    txtDatabase.setEnabled(enableState);

    txtUrl.setEnabled(enableState);

    btnConnectSource.setEnabled(enableState);

    pnlSource.setEnabled(enableState);
  }

  /**
   * Destination counterpart of toggleSourceUI.
   */
  private void toggleDestinationUI(boolean enableState) {

    cmbVendorT.setEnabled(enableState);

    txtHostT.setEnabled(enableState);

    txtPortT.setEnabled(enableState);

    txtUserT.setEnabled(enableState);

    txtPasswordT.setEnabled(enableState);

    txtDatabaseT.setEnabled(enableState);

    txtUrlT.setEnabled(enableState);

    btnConnectSourceT.setEnabled(enableState);

    pnlTarget.setEnabled(enableState);
  }

  /**
   * Returns the source side to its not-connected state. Selecting index 0 fires the vendor
   * listener only when another vendor was selected; the listener then restores that vendor's
   * default port, user and password and rebuilds the URL. sourceConnect keeps the last object, but
   * the label text now fails Start's check.
   */
  private void resetSourceUI() {
    lblConnectSource.setText("Not Connected");
    lblConnectSource.setBackground(Color.GRAY);
    lblConnectSource.setOpaque(true);
    cmbVendor.setSelectedIndex(0);
    sourceReady = false;
  }

  /**
   * Destination counterpart of resetSourceUI.
   */
  private void resetDestinationUI() {
    lblConnectSourceT.setText("Not Connected");
    lblConnectSourceT.setBackground(Color.GRAY);
    lblConnectSourceT.setOpaque(true);
    cmbVendorT.setSelectedIndex(0);
    targetReady = false;
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {

    // The form is created on the event dispatch thread. When an instance already exists in this
    // JVM, main only asks it for focus.
    if (xMiGInstance == null) {

      /* Create and display the form */
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          new XMiGUI().setVisible(true);
        }
      });
    }

    else

    {
      xMiGInstance.requestFocusInWindow();
    }

    // A shutdown hook is registered on every call to main. It runs at JVM exit, including the exit
    // caused by closing the frame.
    Runtime.getRuntime().addShutdownHook(new Thread() {

      public void run() {

        try {
          // The message is printed even when the path is null. The unloading below runs only for a
          // non-null path.
          System.out.println("... Unloading Native Library:: " + tempLibraryFilePath + " ...");
          if (tempLibraryFilePath != null) {
            // Get reference to 'nativeLibraries' field of 'ClassLoader' class
            final ClassLoader classLoader = getClass().getClassLoader();
            // Works on the nativeLibraries list of the class loader that loaded the hook class,
            // calling finalize on each entry before the temporary file is deleted. Any reflection
            // failure skips the remaining steps and is printed.
            final Field field = ClassLoader.class.getDeclaredField("nativeLibraries");
            field.setAccessible(true);
            // Get the list of native libraries loaded
            final Vector<?> libs = (Vector<?>) field.get(classLoader);
            // Finalize and unload each native
            // library by calling
            // 'finalize' method of
            // ClassLoader$NativeLibrary forcibly
            for (final Object o : libs) {
              final Method finalize = o.getClass().getDeclaredMethod("finalize");
              finalize.setAccessible(true);
              finalize.invoke(o);
            }

            // Delete the associated temporary file
            // now, as the corresponding native
            // library is already unloaded
            // and not locked any longer
            new File(tempLibraryFilePath).delete();

          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      };

    });
  }
}
