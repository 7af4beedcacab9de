/*
 * Checks that Start finds the script in the install folder rather than the working directory. It
 * copies the stub script from the project's stubs/ into target/ and writes an old MySQL database
 * name into target/'s settings. It then connects both sides, waits for the run to finish, and
 * expects the new database name in the script's output.
 */
package com.solderia.migration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/**
 * Runs in target/elsewhere, a working directory other than the install folder (target/) that
 * holds the program and the script, with stubs/ on PATH.
 */
class StartElsewhereTest {

  @Test
  void startRunsTheScriptBesideTheProgram() throws Exception {
    Files.copy(Paths.get("..", "..", "stubs", StartTest.SCRIPT.toString()),
            Paths.get("..").resolve(StartTest.SCRIPT), StandardCopyOption.REPLACE_EXISTING);
    Files.write(Paths.get("..").resolve(StartTest.SETTINGS),
            "DB_IN_MYSQL_DB=old\n".getBytes("ISO-8859-1"));
    StartTest.connectBothSidesToMariaDb();

    Gui.click("btnStart");

    JProgressBar bar = Gui.get("pbarStatus");
    JTextArea output = Gui.get("textProcessOutput");
    Gui.waitFor(() -> "Done".equals(bar.getString()) && output.getText().contains("finished"), 30000);
    assertTrue(output.getText().contains("DB_IN_MYSQL_DB=migration_ci"), output.getText());
  }
}
