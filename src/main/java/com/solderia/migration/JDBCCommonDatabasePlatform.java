/*
 * Holds connection settings for one database and runs two checks against it: a validation query
 * chosen per engine in the constructor, and a per-engine collation or character-set lookup. Each
 * check opens its own connection through DriverManager and closes it with try-with-resources, so
 * no connection is kept between calls. The database name is used only as a bound parameter in the
 * SQL Server and MySQL collation queries.
 */
package com.solderia.migration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JDBCCommonDatabasePlatform {

	private final DBType databaseType; 
	private String connectionUrl = null;
	private String database = null;
    private String userId = null;
    private String userPass = null;
	
	private String validationQuery;
		
	public JDBCCommonDatabasePlatform(DBType db, String connectionUrl, String database, String userId, String userPass) {
        databaseType =  db;
        this.database = database;
        this.userId = userId;
        this.userPass = userPass;
		this.connectionUrl = connectionUrl;
		
		// Firebird needs a FROM clause, so it counts rows of its system table; the other engines
		// accept a bare SELECT 1. The default branch leaves the validation query null.
		switch (databaseType) {
            case FIREBIRD:
                setValidationQuery("SELECT COUNT(0) FROM RDB$DATABASE");
                break;
            case MSSQL:
            case MYSQL:
            case MSSQL_WIN_AUTH:
                setValidationQuery("SELECT 1");
                    break;
            default:
                break;
            }
	}
	
	@Override
	protected void finalize() throws Throwable {
		connectionUrl = null;
        database = null;
        userId = null;
        userPass = null;
        super.finalize();
	}
		
	/**
	 * Returns normally when the connection opens and the query executes; any driver or SQL error
	 * reaches the caller. The query's rows are never read.
	 */
	public synchronized void tryConnect() throws Exception {
        try (final Connection connection = getConnection();
             final Statement statement = connection.createStatement()) {
            statement.executeQuery(validationQuery);
        }
    }

    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection(connectionUrl, userId, userPass);
    }
	
	void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}


    String readCollation() throws Exception {
        String query;
        // whether the query takes the database name as its single parameter
        boolean bindDatabase;
        switch (databaseType) {
            case FIREBIRD:
                query = "SELECT FIRST 1 RDB$CHARACTER_SET_NAME FROM RDB$DATABASE";
                bindDatabase = false;
                break;
            case MSSQL:
            case MSSQL_WIN_AUTH:
                // The database name is bound as the parameter, and the property value is converted
                // to varchar so that getString reads plain text.
                query = "SELECT CONVERT(varchar(200), DATABASEPROPERTYEX(?, 'Collation')) SQLCollation;";
                bindDatabase = true;
                break;
            case MYSQL:
                query = "SELECT DEFAULT_COLLATION_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ? LIMIT 1";
                bindDatabase = true;
                break;
            default:
                throw new IllegalArgumentException("Unknown database index:" + databaseType);
        }

        try (final Connection connection = getConnection();
             final PreparedStatement statement = connection.prepareStatement(query)) {
            if (bindDatabase) {
                statement.setString(1, database);
            }
            try (final ResultSet rs = statement.executeQuery()) {
                // Only the first row is read. No row at all throws an exception naming the
                // database, while a row holding NULL returns null.
                if (rs.next()) {
                    return rs.getString(1);
                } else {
                    throw new Exception("Failed to read collation from "+ database);
                }
            }
        }
    }
}
