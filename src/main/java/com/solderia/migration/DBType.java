/*
 * Enumerates the supported database engines. Each constant carries a variable-name prefix, a JDBC
 * URL prefix, a default user, a default password and a default port for building connections, and
 * the predicate methods group the constants by engine.
 */
package com.solderia.migration;

public enum DBType {

    	FIREBIRD("FIREBIRD_", "jdbc:firebirdsql:", "sysdba", "masterkey", "3050"),
    	MSSQL("MS_SQL_", "jdbc:sqlserver://", "sa", "", "1433"),
        MYSQL("MYSQL_", "jdbc:mysql://", "root", "", "3306"),
        /**
         * Shares the SQL Server prefixes and port with MSSQL, but user and password are null
         * rather than the empty strings used by the other constants.
         */
        MSSQL_WIN_AUTH("MS_SQL_", "jdbc:sqlserver://", null, null, "1433")
        ;
	
    /**
     * Maps a zero-based position in declaration order to a constant, so 2 gives MYSQL; an index
     * outside 0..3 throws ArrayIndexOutOfBoundsException, and reordering the constants changes
     * every mapping.
     */
    public static DBType byIndex(int index){
        return DBType.values()[index];
    }
    
    public final String kettleVariablePrefix;
    public final String connectionStringPrefix;
    public final String defaultUser;
    public final String defaultPassword;
    public final String defaultPort;
    
    DBType(String kettleVariablePrefix, String connectionStringPrefix, String defaultUser, String defaultPassword, String defaultPort) {
		this.kettleVariablePrefix = kettleVariablePrefix;
		this.connectionStringPrefix = connectionStringPrefix;
		this.defaultUser = defaultUser;
		this.defaultPassword = defaultPassword;
		this.defaultPort = defaultPort;
	}

	public boolean isFirebird(){
        return equals(DBType.FIREBIRD);
    }
    
    /**
     * True for both SQL Server constants; the two methods below separate password login from
     * Windows authentication.
     */
    public boolean isSQLServer(){
        return equals(DBType.MSSQL) || equals(DBType.MSSQL_WIN_AUTH);
    }

	public boolean isSQLServerPassAuth() {
		return equals(DBType.MSSQL);
	}

	public boolean isSQLServerWinAuth() {
		return equals(DBType.MSSQL_WIN_AUTH);
	}

    public boolean isMySQL(){
        return equals(DBType.MYSQL);
    }
}
