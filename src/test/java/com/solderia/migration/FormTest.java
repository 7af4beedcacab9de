/*
 * Checks the form without connecting: the title against version.properties, what each vendor fills
 * in, shows and builds into the JDBC URL on both sides, the Firebird file chooser's filter and the
 * digits-only batch size. All tests share the one frame, so each sets the state it checks.
 */
package com.solderia.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FormTest {

  @Test
  void startsWithTheVersionInTheTitle() throws Exception {
    Properties version = new Properties();
    try (InputStream in = new FileInputStream("version.properties")) {
      version.load(in);
    }
    assertEquals("SoldeRia DB Migration - " + version.getProperty("version"), Gui.frame().getTitle());
  }

  @ParameterizedTest
  @ValueSource(strings = { Gui.SOURCE, Gui.DESTINATION })
  void vendorFillsItsDefaultsShowsItsFieldsAndBuildsItsUrl(String side) throws Exception {
    // Check boxes take S or T, not the "" or T of the other fields.
    String boxes = side.isEmpty() ? "S" : "T";
    String zone = TimeZone.getDefault().getID();
    // Starting on vendor 0 makes the loop's first pick, vendor 1, a change; host, database,
    // instance and boxes are set once, and the expected URLs show they survive every switch.
    Gui.vendor(side, 0);
    Gui.type("txtHost" + side, "h");
    Gui.type("txtDatabase" + side, "d");
    Gui.type("txtInstance" + side, "X");
    Gui.check("chkEncrypted" + boxes, true);
    Gui.check("chkTrustServer" + boxes, true);
    String sqlServerOptions = ";instanceName=X;Encrypt=true;TrustServerCertificate=true";
    // vendor, port, user, password, Browse, SQL Server fields, user and password, URL, URL with no port
    Object[][] vendors = {
      { 1, "1433", "sa", "", false, true, true, "jdbc:sqlserver://h:1433;databaseName=d" + sqlServerOptions,
        "jdbc:sqlserver://h;databaseName=d" + sqlServerOptions },
      { 2, "3306", "root", "", false, false, true, "jdbc:mysql://h:3306/d?serverTimezone=" + zone,
        "jdbc:mysql://h/d?serverTimezone=" + zone },
      { 3, "1433", "", "", false, true, false,
        "jdbc:sqlserver://h:1433;databaseName=d;integratedSecurity=true" + sqlServerOptions,
        "jdbc:sqlserver://h;databaseName=d;integratedSecurity=true" + sqlServerOptions },
      { 0, "3050", "sysdba", "masterkey", true, false, true, "jdbc:firebirdsql:h/3050:d", "jdbc:firebirdsql:h:d" } };
    for (Object[] vendor : vendors) {
      Gui.vendor(side, (Integer) vendor[0]);
      String name = "vendor " + vendor[0];
      assertEquals(vendor[1], Gui.text("txtPort" + side), name);
      assertEquals(vendor[2], Gui.text("txtUser" + side), name);
      assertEquals(vendor[3], Gui.text("txtPassword" + side), name);
      assertVisible(vendor[4], name, "btnBrowse" + side);
      assertVisible(vendor[5], name, "txtInstance" + side, "lblInstance" + side, "chkEncrypted" + boxes,
              "chkTrustServer" + boxes);
      assertVisible(vendor[6], name, "txtUser" + side, "lblUser" + side, "txtPassword" + side,
              "lblPassword" + side);
      assertEquals(vendor[7], Gui.text("txtUrl" + side), name);
      // A blank port is left out, so jdbc:firebirdsql:h/3050:d becomes jdbc:firebirdsql:h:d.
      Gui.type("txtPort" + side, " ");
      assertEquals(vendor[8], Gui.text("txtUrl" + side), name);
    }
    // Cleared again so later tests on the shared frame start with both boxes off.
    Gui.check("chkEncrypted" + boxes, false);
    Gui.check("chkTrustServer" + boxes, false);
  }

  private static void assertVisible(Object visible, String vendor, String... components) throws Exception {
    for (String component : components) {
      assertEquals(visible, Gui.<Component>get(component).isVisible(), vendor + " " + component);
    }
  }

  @ParameterizedTest
  @ValueSource(strings = { Gui.SOURCE, Gui.DESTINATION })
  void browseShowsFoldersDbfFilesAndFilesWithoutExtension(String side, @TempDir File folder)
          throws Exception {
    Gui.vendor(side, 0);
    // The click returns once the chooser's modal dialog shows, and showing waits up to 10 s for
    // it.
    Gui.click("btnBrowse" + side);
    JFileChooser chooser = Gui.showing(JFileChooser.class, 10000);
    try {
      FileFilter filter = chooser.getFileFilter();
      assertTrue(filter.accept(folder));
      for (String name : new String[] { "a.dbf", "a", "a.txt" }) {
        File file = new File(folder, name);
        assertTrue(file.createNewFile());
        assertEquals(!name.endsWith(".txt"), filter.accept(file), name);
      }
    } finally {
      // Cancelling on the event thread closes the modal chooser even after a failed assertion.
      Gui.edt(chooser::cancelSelection);
    }
  }

  @Test
  void batchSizeTakesOnlyDigitsAndEditingKeys() throws Exception {
    JTextField batchSize = Gui.get("txtBatchSize");
    // These are real key events sent on the event thread, so the field's key handling sees them:
    // the a is dropped and 12 remains.
    Gui.edt(() -> {
      batchSize.setText("");
      for (char typed : "1a2".toCharArray()) {
        key(batchSize, KeyEvent.getExtendedKeyCodeForChar(typed), typed);
      }
    });
    assertEquals("12", batchSize.getText());
    Gui.edt(() -> key(batchSize, KeyEvent.VK_BACK_SPACE, '\b'));
    assertEquals("1", batchSize.getText());
    // After Gui.type's focus-lost, both an empty value and 00 leave the field back at 1.
    Gui.type("txtBatchSize", "");
    assertEquals("1", batchSize.getText());
    Gui.type("txtBatchSize", "00");
    assertEquals("1", batchSize.getText());
  }

  /**
   * KEY_TYPED must carry VK_UNDEFINED as its key code, or the KeyEvent constructor throws
   * IllegalArgumentException.
   */
  private static void key(JTextField field, int code, char typed) {
    long when = System.currentTimeMillis();
    field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, when, 0, code, typed));
    field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, typed));
    field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, when, 0, code, typed));
  }
}
