/*
 * End-to-end tests of Start after both sides connect: it writes kettle.properties, keeping
 * unrelated keys and backing up the old file, runs the script and shows its output in
 * textProcessOutput. It then sets the progress bar and unlocks the form. Test order is not fixed,
 * so each test that needs the stub script copies it from ../stubs first.
 */
package com.solderia.migration;

import static com.solderia.migration.Gui.DESTINATION;
import static com.solderia.migration.Gui.SOURCE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs in the install folder (target/), where the build put kettle/.kettle, with stubs/ on PATH. */
class StartTest {

  static final Path SCRIPT = Paths.get("Run Data Migration.bat");
  static final Path SETTINGS = Paths.get("kettle", ".kettle", "kettle.properties");

  @AfterEach
  void closeDialogs() throws Exception {
    Gui.closeDialogs();
  }

  /**
   * Both sides use the same MySQL database, so no warning is expected; each connect's dialogs are
   * closed anyway. StartElsewhereTest reuses this.
   */
  static void connectBothSidesToMariaDb() throws Exception {
    Gui.connect(SOURCE, 2, "migration_ci", "migration", "migration");
    Gui.closeDialogs();
    Gui.connect(DESTINATION, 2, "migration_ci", "migration", "migration");
    Gui.closeDialogs();
  }

  /**
   * Properties.load(InputStream) reads ISO-8859-1, the encoding the tests write the file in.
   */
  private static Properties settings() throws Exception {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(SETTINGS.toFile())) {
      settings.load(in);
    }
    return settings;
  }

  @Test
  void startWritesTheSettingsRunsTheScriptAndUnlocksTheForm() throws Exception {
    Files.copy(Paths.get("..", "stubs", SCRIPT.toString()), SCRIPT, StandardCopyOption.REPLACE_EXISTING);
    // An old value to see replaced and backed up, and an OTHER key to see kept.
    Files.write(SETTINGS, "DB_IN_FIREBIRD_HOST=old\nOTHER=kept\n".getBytes("ISO-8859-1"));
    connectBothSidesToMariaDb();
    JComboBox<?> levels = Gui.get("cmbLevels");
    Gui.edt(() -> levels.setSelectedItem("WARN"));
    Gui.type("txtBatchSize", "250");
    long started = System.currentTimeMillis();

    Gui.click("btnStart");

    JProgressBar bar = Gui.get("pbarStatus");
    JTextArea output = Gui.get("textProcessOutput");
    Gui.waitFor(() -> "Done".equals(bar.getString()) && output.getText().contains("finished"), 30000);
    String text = output.getText();
    // WARN and 250, set above, must reach the script.
    assertTrue(text.contains("log level WARN and batch size 250"), text);
    assertTrue(text.contains("DB_IN_MYSQL_DB=migration_ci"), text);
    Properties settings = settings();
    assertEquals("localhost", settings.getProperty("DB_IN_MYSQL_HOST"));
    assertEquals("3306", settings.getProperty("DB_OUT_MYSQL_PORT"));
    assertEquals("migration", settings.getProperty("DB_OUT_MYSQL_PASS"));
    // The source is MySQL, so the Firebird host from the old file is written empty.
    assertEquals("", settings.getProperty("DB_IN_FIREBIRD_HOST"));
    assertEquals("kept", settings.getProperty("OTHER"));
    // Backups are named kettle.properties. plus a number; substring(18) drops that prefix, so
    // kettle.properties.12345 gives 12345, and only numbers from this test's start time on count.
    File[] backups = SETTINGS.getParent().toFile().listFiles((folder, name) -> name.startsWith(
            "kettle.properties.") && Long.parseLong(name.substring(18)) >= started);
    assertEquals(1, backups.length);
    assertTrue(new String(Files.readAllBytes(backups[0].toPath()), "ISO-8859-1").contains("HOST=old"));
    // The wait allows the reset to Not Connected to come after Done.
    Gui.waitFor(() -> "Not Connected".equals(Gui.text("lblConnectSource")), 10000);
    for (String label : new String[] { "lblConnectSource", "lblConnectSourceT" }) {
      assertEquals("Not Connected", Gui.text(label));
      assertTrue(Gui.<JLabel>get(label).isOpaque(), label);
    }
    for (String component : new String[] { "cmbVendor", "txtHostT", "btnConnectSource", "btnConnectSourceT" }) {
      assertTrue(Gui.<Component>get(component).isEnabled(), component);
    }

    // With only the destination connected no warning shows, and Start stays disabled until both
    // sides connect.
    Gui.connect(DESTINATION, 2, "migration_bin", "migration", "migration");
    assertNull(Gui.dialog(500));
    assertFalse(Gui.<JButton>get("btnStart").isEnabled());
    connectBothSidesToMariaDb();
    assertTrue(Gui.<JButton>get("btnStart").isEnabled());
  }

  @Test
  void scriptOutputIsShownInTheCharactersItWrote() throws Exception {
    // Replaces the script with one that echoes a non-ASCII word in UTF-8; the output must show ñ
    // unchanged, and the final newline marks the line complete.
    Files.write(SCRIPT, "echo 'Tabla a\u00f1o'\n".getBytes("UTF-8"));
    connectBothSidesToMariaDb();

    Gui.click("btnStart");

    JProgressBar bar = Gui.get("pbarStatus");
    JTextArea output = Gui.get("textProcessOutput");
    Gui.waitFor(() -> "Done".equals(bar.getString()) && output.getText().endsWith("\n"), 30000);
    assertEquals("Tabla a\u00f1o\n", output.getText());
  }

  @Test
  void startStopsAndUnlocksTheFormWhenTheSettingsCannotBeWritten() throws Exception {
    Files.copy(Paths.get("..", "stubs", SCRIPT.toString()), SCRIPT, StandardCopyOption.REPLACE_EXISTING);
    Path aside = Paths.get("kettle", "aside");
    // Without kettle/.kettle the settings can't be written; finally moves it back for later tests.
    Files.move(SETTINGS.getParent(), aside);
    try {
      connectBothSidesToMariaDb();

      Gui.click("btnStart");

      // Two dialogs come in turn: one titled kettle.properties about backup files, then an Error
      // naming the file. After that there is no dialog for a second, no output, and the bar stops
      // at Error.
      assertTrue(Gui.dialog(10000).startsWith("kettle.properties: Backup files for "));
      String dialog = Gui.dialog(10000);
      assertTrue(dialog.startsWith("Error: ") && dialog.contains("kettle.properties"), dialog);
      JProgressBar bar = Gui.get("pbarStatus");
      Gui.waitFor(() -> "Error".equals(bar.getString()), 10000);
      assertNull(Gui.dialog(1000));
      assertEquals("", Gui.text("textProcessOutput"));
      assertFalse(bar.isIndeterminate());
      for (String component : new String[] { "btnStart", "cmbVendor", "txtHostT" }) {
        assertTrue(Gui.<Component>get(component).isEnabled(), component);
      }
    } finally {
      Files.move(aside, SETTINGS.getParent());
    }
  }

  @Test
  void windowsAuthenticationStoresEmptyCredentialsAndIntegratedSecurity() throws Exception {
    Gui.vendor(SOURCE, 0);
    // Going through vendor 0 makes picking vendor 3 a change; the typed user and password must
    // then not reach the file.
    Gui.vendor(SOURCE, 3);
    Gui.type("txtUser", "user");
    Gui.type("txtPassword", "secret");
    // storeKettleProperties is private, so it is invoked by reflection on the event thread.
    // Failures are wrapped as unchecked because a Runnable can't throw checked exceptions. It
    // writes the real settings file.
    Method store = XMiGUI.class.getDeclaredMethod("storeKettleProperties");
    store.setAccessible(true);
    Gui.edt(() -> {
      try {
        store.invoke(XMiGUI.xMiGInstance);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    });
    Properties settings = settings();
    assertEquals("", settings.getProperty("DB_IN_MS_SQL_USER"));
    assertEquals("", settings.getProperty("DB_IN_MS_SQL_PASS"));
    assertEquals("true", settings.getProperty("DB_IN_MS_SQL_INTEGRATED_SECURITY"));
  }

  @Test
  void startWithoutTheScriptShowsFileNotFound() throws Exception {
    Files.deleteIfExists(SCRIPT);
    connectBothSidesToMariaDb();

    Gui.click("btnStart");

    // Without the script the dialog reads "File not found: File not found " plus a path ending in
    // the script's name, and the bar still reaches Done.
    String dialog = Gui.dialog(10000);
    assertTrue(dialog.startsWith("File not found: File not found "), dialog);
    assertTrue(dialog.endsWith(SCRIPT.toString()), dialog);
    JProgressBar bar = Gui.get("pbarStatus");
    Gui.waitFor(() -> "Done".equals(bar.getString()), 10000);
  }
}
