/*
 * Connects each side of the shared form through Gui and checks three things: the connect label,
 * the error dialog for a refused login, and whether the case-sensitivity warning shows when the
 * two sides' collations differ. The last test calls readCollation directly, without the form.
 */
package com.solderia.migration;

import static com.solderia.migration.Gui.DESTINATION;
import static com.solderia.migration.Gui.SOURCE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Needs the servers and the SQL Server stand-in that prepare.sh starts. */
class ConnectTest {

  @AfterEach
  void closeDialogs() throws Exception {
    Gui.closeDialogs();
  }

  /**
   * Side '' is the source and T the destination, and JUnit reads the quoted '' as an empty string
   * rather than null.
   */
  @ParameterizedTest
  @CsvSource({ "'', 0, " + Gui.FIREBIRD_DB + ", sysdba, masterkey", "'', 2, migration_ci, migration, migration",
    "'', 1, migration_ci, sa, Migration1", "T, 0, " + Gui.FIREBIRD_DB + ", sysdba, masterkey",
    "T, 2, migration_bin, migration, migration", "T, 1, migration_cs, sa, Migration1" })
  void connectsToEachServer(String side, int vendor, String database, String user, String password)
          throws Exception {
    Gui.connect(side, vendor, database, user, password);
    // Dismisses any dialog the connect raised, such as the case-sensitivity warning when the other
    // side is still connected on the shared frame from an earlier case.
    Gui.closeDialogs();
    assertEquals("Connected", Gui.text("lblConnectSource" + side));
  }

  /**
   * In the last row the blank user and password columns reach Gui.connect as null.
   */
  @ParameterizedTest
  @CsvSource({ "2, migration_ci, migration, wrong, Access denied for user 'migration'",
    "1, migration_ci, sa, wrong, Login failed for user 'sa'",
    "3, migration_ci, , , This driver is not configured for integrated authentication" })
  void failedLoginShowsTheDriversErrorAndNotConnected(int vendor, String database, String user,
          String password, String error) throws Exception {
    Gui.connect(SOURCE, vendor, database, user, password);
    String dialog = Gui.dialog(5000);
    // Gui.dialog returns "title: message", so the title must be Error and the message must start
    // with the driver's text.
    assertTrue(dialog.startsWith("Error: " + error), dialog);
    assertEquals("Not Connected", Gui.text("lblConnectSource"));
  }

  @Test
  void differentCaseSensitivityShowsTheWarningWithBothCollations() throws Exception {
    Gui.connect(SOURCE, 2, "migration_bin", "migration", "migration");
    Gui.closeDialogs();
    Gui.connect(DESTINATION, 1, "migration_ci", "sa", "Migration1");
    assertEquals("Case Sensitivity Warning: Source and Destination database might have different case "
            + "sensitivity\nSource: utf8mb4_bin\nDestination: SQL_Latin1_General_CP1_CI_AS", Gui.dialog(5000));
  }

  @Test
  void sameCaseSensitivityShowsNoDialog() throws Exception {
    Gui.connect(SOURCE, 0, Gui.FIREBIRD_DB, "sysdba", "masterkey");
    Gui.closeDialogs();
    Gui.connect(DESTINATION, 1, "migration_cs", "sa", "Migration1");
    // Going by readCollation's rows, these are UTF8 and Latin1_General_CS_AS, which must count as
    // the same case sensitivity; no dialog within 500 ms is the pass.
    assertNull(Gui.dialog(500));
    assertEquals("Connected", Gui.text("lblConnectSourceT"));
  }

  /**
   * The third row's URL names migration_ci, but the database argument migration_cs decides the
   * expected collation; the nosuchdb row's blank last column is null, so no collation is expected.
   */
  @ParameterizedTest
  @CsvSource({ "0, jdbc:firebirdsql:localhost/3050:" + Gui.FIREBIRD_DB + ", " + Gui.FIREBIRD_DB + ", sysdba, masterkey, UTF8",
    "2, jdbc:mysql://localhost:3306/migration_bin, migration_bin, migration, migration, utf8mb4_bin",
    "1, jdbc:sqlserver://localhost:1433;databaseName=migration_ci, migration_cs, sa, Migration1, Latin1_General_CS_AS",
    "1, jdbc:sqlserver://localhost:1433;databaseName=migration_ci, nosuchdb, sa, Migration1, " })
  void readCollationReturnsTheServersValue(int vendor, String url, String database, String user,
          String password, String collation) throws Exception {
    String read = new JDBCCommonDatabasePlatform(DBType.byIndex(vendor), url, database, user, password)
            .readCollation();
    // A null read passes through for that row; any other value is trimmed before comparing.
    assertEquals(collation, read == null ? null : read.trim());
  }
}
