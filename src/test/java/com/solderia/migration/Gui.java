/*
 * Starts XMiGUI once per JVM and drives its private components, found by field name through
 * reflection, on the Swing event thread. Clicks are queued with invokeLater so a handler's modal
 * dialog can't block the test thread. dialog then finds the showing JOptionPane, reads it, and
 * closes it once every thread that shows one waits in its modal loop.
 */
package com.solderia.migration;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the one frame that XMiGUI.main opens, through its own components and listeners. Side
 * suffixes name the fields of each side: "" for the source, "T" for the destination.
 */
final class Gui {

  static final String SOURCE = "";
  static final String DESTINATION = "T";

  static final String FIREBIRD_DB = "/var/lib/firebird/3.0/data/migration.dbf";

  private Gui() {
  }

  /**
   * Starts the program only while no instance is set, then waits up to 20 s for the frame to show;
   * every helper reaches the frame through here.
   */
  static XMiGUI frame() throws Exception {
    if (XMiGUI.xMiGInstance == null) {
      XMiGUI.main(new String[0]);
    }
    waitFor(() -> XMiGUI.xMiGInstance != null && XMiGUI.xMiGInstance.isShowing(), 20000);
    return XMiGUI.xMiGInstance;
  }

  /**
   * Reads a declared, possibly private field of the frame; because the cast is unchecked, a wrong
   * expected type fails only where the caller uses the result.
   */
  @SuppressWarnings("unchecked")
  static <T> T get(String name) throws Exception {
    Field field = XMiGUI.class.getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(frame());
  }

  static void edt(Runnable task) throws Exception {
    SwingUtilities.invokeAndWait(task);
  }

  static String text(String name) throws Exception {
    Object component = get(name);
    String[] text = new String[1];
    edt(() -> text[0] = component instanceof JLabel ? ((JLabel) component).getText()
            : ((JTextComponent) component).getText());
    return text[0];
  }

  /** Sets a field's text, then moves the focus away from it as a user does. */
  static void type(String name, String text) throws Exception {
    JTextComponent field = get(name);
    edt(() -> {
      field.setText(text);
      // Calls the focus listeners directly instead of moving real focus, so the focus-lost
      // handling runs even when the window has no focus.
      for (FocusListener listener : field.getFocusListeners()) {
        listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
      }
    });
  }

  static void vendor(String side, int index) throws Exception {
    JComboBox<?> vendors = get("cmbVendor" + side);
    edt(() -> vendors.setSelectedIndex(index));
  }

  static void check(String name, boolean selected) throws Exception {
    AbstractButton box = get(name);
    if (box.isSelected() != selected) {
      click(name);
    }
  }

  /** Clicks on the event thread; returns when the handler is done or shows a dialog. */
  static void click(String name) throws Exception {
    AbstractButton button = get(name);
    // The empty task queued after doClick runs once doClick returns, or inside the event loop of a
    // modal dialog it opened, so edt returns in both cases.
    SwingUtilities.invokeLater(button::doClick);
    edt(() -> {
    });
  }

  /** Fills one side for a server of prepare.sh, host localhost, and clicks its Connect. */
  static void connect(String side, int vendor, String database, String user, String password)
          throws Exception {
    // Vendor comes first, since picking it fills a default port, user and password that the values
    // below replace; the boxes are cleared so no Encrypt or TrustServerCertificate option reaches
    // a SQL Server URL.
    vendor(side, vendor);
    String boxes = side.isEmpty() ? "S" : "T";
    check("chkEncrypted" + boxes, false);
    check("chkTrustServer" + boxes, false);
    type("txtHost" + side, "localhost");
    type("txtPort" + side, DBType.byIndex(vendor).defaultPort);
    type("txtInstance" + side, "");
    type("txtUser" + side, user);
    type("txtPassword" + side, password);
    type("txtDatabase" + side, database);
    click("btnConnectSource" + side);
  }

  /** The component that a showing dialog holds, waiting up to the given time; null if none. */
  static <T extends Component> T showing(Class<T> type, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // This is a do-while, so a zero wait still looks once; only the content pane's first component
    // is tested, which is where JOptionPane and JFileChooser dialogs put themselves.
    do {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) {
          Component content = ((JDialog) window).getContentPane().getComponent(0);
          if (type.isInstance(content)) {
            return type.cast(content);
          }
        }
      }
      Thread.sleep(50);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  /**
   * Closes the message dialog that shows, or shows within the given time, and returns its
   * "title: message"; null if none showed.
   */
  static String dialog(long millis) throws Exception {
    JOptionPane pane = showing(JOptionPane.class, millis);
    if (pane == null) {
      return null;
    }
    String text = ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle() + ": " + pane.getMessage();
    waitFor(Gui::modalLoopsEntered, 5000);
    // Setting the value makes the option pane's dialog hide itself; the empty task lets the events
    // of that close run before returning.
    edt(() -> pane.setValue(JOptionPane.OK_OPTION));
    edt(() -> {
    });
    return text;
  }

  /**
   * Whether every thread but the event thread that shows a modal dialog waits in its modal loop.
   * A dialog shown off the event thread (as Start's worker does) and closed before that keeps its
   * thread waiting for good.
   */
  private static boolean modalLoopsEntered() {
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      String stack = Arrays.toString(thread.getValue());
      // A thread is not ready while its stack shows Dialog.show but it is not yet WAITING in
      // WaitDispatchSupport.enter; event-queue threads are skipped because they pump events in the
      // modal loop.
      if (!thread.getKey().getName().startsWith("AWT-EventQueue") && stack.contains("java.awt.Dialog.show")
              && !(thread.getKey().getState() == Thread.State.WAITING
                      && stack.contains("java.awt.WaitDispatchSupport.enter"))) {
        return false;
      }
    }
    return true;
  }

  static void closeDialogs() throws Exception {
    // Loops until no dialog shows, so dialogs raised one after another are all closed.
    while (dialog(0) != null) {
    }
  }

  static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // The condition runs on the calling thread, before any sleep.
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out after " + millis + " ms");
      }
      Thread.sleep(50);
    }
  }
}
