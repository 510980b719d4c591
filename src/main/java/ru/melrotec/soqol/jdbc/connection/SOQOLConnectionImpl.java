/*
 * Implements a JDBC connection on top of a native library object that opens, commits, rolls back
 * and closes a session through a byte-array handle, turning each integer return code into an
 * exception through the exception utilities. The constructor opens the session, reads its session
 * id and picks a charset. Children reported through onOpenChildClosable are kept so close() can
 * close them before the native handle is released. Prepared and callable statements pass through
 * two LRU caches: sqlCache counts how often a SQL text is prepared, and once the count reaches the
 * threshold stmtCache keeps the statement for reuse. Autocommit, isolation, savepoints, catalog
 * and schema are handled by running SQL through short-lived statements, and the closed flag
 * follows the handle, so a null handle means closed.
 */
package ru.melrotec.soqol.jdbc.connection;

import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import ru.melrotec.soqol.jdbc.api.SOQOLAutoCloseable;
import ru.melrotec.soqol.jdbc.api.SOQOLCachedStatement;
import ru.melrotec.soqol.jdbc.api.SOQOLClientInfo;
import ru.melrotec.soqol.jdbc.api.SOQOLConnection;
import ru.melrotec.soqol.jdbc.api.SOQOLErrorHolder;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.api.SOQOLSavepoint;
import ru.melrotec.soqol.jdbc.error.SOQOLErrorHolderFactory;
import ru.melrotec.soqol.jdbc.statement.SOQOLCallableStatementImpl;
import ru.melrotec.soqol.jdbc.statement.SOQOLPreparedStatementImpl;
import ru.melrotec.soqol.jdbc.statement.SOQOLStatementImpl;
import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;
import ru.melrotec.soqol.jdbc.utils.SOQOLDriverParams;
import ru.melrotec.soqol.jdbc.utils.SOQOLUtils;
import ru.melrotec.soqol.jdbc.utils.URLParser;
import ru.melrotec.soqol.jdbc.utils.cache.CacheBasicValue;
import ru.melrotec.soqol.jdbc.utils.cache.CacheKey;
import ru.melrotec.soqol.jdbc.utils.cache.LRUCache;
import ru.melrotec.soqol.jdbc.utils.cache.LRUStmtCache;
import ru.melrotec.soqol.jdbc.utils.clientinfo.SOQOLClientInfoImpl;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;
import ru.melrotec.soqol.jdbc.utils.processor.EscapeProcessor;
import ru.melrotec.soqol.jdbc.utils.savepoint.SOQOLSavepointFactory;
import ru.melrotec.soqol.jdbc.utils.wrapper.SOQOLWrapperUtils;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_CONNECTION_AUTOCOMMIT;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_CONNECTION_CLOSED;

public class SOQOLConnectionImpl implements SOQOLConnection {

    /**
     * Shared by every instance in the process, including the temporary connections opened by
     * abort, so ids are unique and the first connection gets 1.
     */
    private static final AtomicLong CONNECTION_ID_HOLDER = new AtomicLong( 0 );

    private final URLParser.ConnectInfo connectInfo;
    /**
     * Native session handle, guarded by this object's monitor; null before a successful open and
     * after freeHandle.
     */
    private byte[] connectionHandle = null;
    /**
     * Open children of this connection; the linked set keeps them in the order they were opened,
     * and every access is synchronized on the set itself.
     */
    private final HashSet<SOQOLAutoCloseable> autoCloseables = new LinkedHashSet<>();
    private final Map<String, Class<?>> typeMap = new HashMap<>( 1 );
    private final long connectionId;
    private final long sessionId;
    private final String objId;
    /**
     * Only the hit counts of this cache matter: its values are stored as null, and an entry's
     * count decides when a statement is promoted into stmtCache.
     */
    private final LRUCache<CacheKey, String> sqlCache;
    private final LRUStmtCache<CacheKey, SOQOLCachedStatement> stmtCache;
    private final SOQOLClientInfo clientInfo;
    private final Charset charset;
    /**
     * Minimum number of prepares of one SQL text before its statement is cached; 1 or less turns
     * statement caching off in getCachedStatement.
     */
    private final int cacheThreshold;

    private final SOQOLJDBCLib jdbcLibHolder;
    private DatabaseMetaData databaseMetaData = null;

    /**
     * Null until setAutoCommit succeeds; after that getAutoCommit answers from this field instead
     * of querying the server.
     */
    private Boolean autocommit = null;

    /**
     * Written only in setHandle, so it is true exactly when the handle was last set to null.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean( false );

    public SOQOLConnectionImpl( SOQOLJDBCLib jdbcLibHolder, URLParser.ConnectInfo connectInfo )
            throws SQLException {

        // addAndGet returns the incremented value, so ids start at 1, not 0.
        this.connectionId = CONNECTION_ID_HOLDER.addAndGet( 1L );
        this.objId = String.format( "connId: %d;", connectionId );
        this.jdbcLibHolder = jdbcLibHolder;

        SOQOLDriverParams driverParams = SOQOLDriverParams.newInstance(connectInfo.getSourceProperties() );

        if ( SOQOLLogging.isLoggable( Level.INFO ) ) {
            SOQOLLogging.info( String.format(
                    "%s open; stmtCacheSize: %d; stmtCacheThreshold: %d.",
                    objId,
                    driverParams.getStmtCacheSize(),
                    driverParams.getStmtCacheThreshold() ) );
        }

        this.cacheThreshold = driverParams.getStmtCacheThreshold();
        this.stmtCache = new LRUStmtCache<>( driverParams.getStmtCacheSize() );
        // The SQL counter cache tracks four times as many texts as statements kept; with a
        // statement cache size of 25 it holds 100 entries.
        this.sqlCache = new LRUCache<>( driverParams.getStmtCacheSize() * 4 );

        this.connectInfo = connectInfo;
        SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        // The connection string is encoded with the default charset because the session charset is
        // only chosen after the session is open; getHandle below reads a handle that only
        // setHandle can store, and this connection is what the open call receives.
        int retCode = jdbcLibHolder.openConnection(
                connectInfo.getConnectionString().getBytes(
                                SOQOLDriverParams.DEFAULT_CHARSET ), this, errorHolder );
        // The finally block frees any handle left by a failed open (negative code), so a
        // half-opened session is released even though the check throws; on success it keeps the
        // handle.
        try {
            SOQOLExceptionUtils.checkAndThrowException(
                    retCode, SOQOLExceptionUtils.ErrorMessage.ERR_OPEN_CONNECTION, this, errorHolder );

            this.sessionId = jdbcLibHolder.getSessionId( getHandle() );
            if ( SOQOLLogging.isLoggable( Level.INFO ) ) {
                SOQOLLogging.info( String.format( "%s sessionId: %d.", objId, sessionId ) );
            }
        } finally {
            if ( retCode < 0 ) {
                freeHandle();
            }
        }
        // Must run after the open, since without an explicit charset it asks the open session for
        // its server charset.
        this.charset = extractAndSetCharset( driverParams );
        this.clientInfo = new SOQOLClientInfoImpl();
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public String getObjectId() {
        return objId;
    }

    @Override
    public void onOpenChildClosable( SOQOLAutoCloseable autoCloseable ) {
        // Children can be opened and closed from several threads, so the set is locked for each
        // change.
        synchronized ( autoCloseables ) {
            autoCloseables.add( autoCloseable );
        }
    }

    @Override
    public void onCloseChildClosable( SOQOLAutoCloseable autoCloseable ) {
        synchronized ( autoCloseables ) {
            autoCloseables.remove( autoCloseable );
        }
    }

    @Override
    public void close() throws SQLException {

        // A second close does nothing, including no second native close call.
        if ( isClosed() ) {
            return;
        }
        // Caches are cleared and metadata dropped first so no cached statement or metadata object
        // from this session is handed out again.
        sqlCache.clear();
        stmtCache.clear();
        databaseMetaData = null;
        // Closes every tracked child; the closed check is then repeated because the handle may
        // have been freed while the children closed, leaving no session to close natively.
        onClose();
        if ( isClosed() ) {
            return;
        }
        SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        int retCode = jdbcLibHolder.closeConnection( getHandle(), errorHolder );
        // The handle is freed before the return code is checked, so even a failed native close
        // leaves the connection marked closed and releases the handle.
        freeHandle();
        // A code meaning the server is down is not reported as an error, since the session is gone
        // either way.
        if ( !SOQOLUtils.checkServerIsDown( retCode ) ) {
            SOQOLExceptionUtils.checkAndThrowException(
                    retCode, SOQOLExceptionUtils.ErrorMessage.ERR_CLOSE_CONNECTION, this, errorHolder );
        }
        if ( SOQOLLogging.isLoggable( Level.INFO ) ) {
            SOQOLLogging.info( String.format( "%s closed.", objId ) );
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed.get();
    }

    @Override
    public Statement createStatement() throws SQLException {
        checkClosedAndThrowException();
        // Plain statements never go through the statement cache.
        return new SOQOLStatementImpl( jdbcLibHolder, this, clientInfo, charset );
    }

    @Override
    public PreparedStatement prepareStatement( String sql ) throws SQLException {
        checkClosedAndThrowException();
        // The cast matches the callable flag: false makes getCachedStatement build or reuse a
        // prepared statement.
        return ( PreparedStatement ) getCachedStatement( sql, false );
    }

    @Override
    public CallableStatement prepareCall( String sql ) throws SQLException {
        checkClosedAndThrowException();
        return ( CallableStatement ) getCachedStatement( sql, true );
    }

    @Override
    public String nativeSQL( String sql ) throws SQLException {

        checkClosedAndThrowException();
        return EscapeProcessor.process( sql, true );
    }

    @Override
    public boolean getAutoCommit() throws SQLException {

        checkClosedAndThrowException();

        // Without a cached value the server is asked; no row gives null and the default true,
        // while a SQL NULL column reads as false through getBoolean.
        if ( autocommit != null ) {
            return autocommit;
        }
        try ( ResultSet rs = executeQuery( SOQOLConstants.AutocommitMode.getAutocommitModeSql() ) ) {
            Boolean isAutocommit = rs.next() ? rs.getBoolean( 1 ) : null;
            return isAutocommit != null ? isAutocommit : true;
        }
    }


    @Override
    public void setAutoCommit( boolean autoCommit ) throws SQLException {

        // The boolean is mapped to a mode whose SQL the private overload runs before caching the
        // result.
        setAutoCommit( SOQOLConstants.AutocommitMode.getAutocommitModeByBoolean( autoCommit ) );
    }

    @Override
    public void commit() throws SQLException {

        if ( SOQOLLogging.isLoggable( Level.INFO ) ) {
            SOQOLLogging.info( String.format( "%s commit.", objId ) );
        }
        checkClosedAndThrowException();
        SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        int retCode = jdbcLibHolder.commitConnection( getHandle(), errorHolder );
        // The return code goes to checkServerIsDownAndClose before it is turned into an exception,
        // so that step runs even when an exception follows.
        SOQOLUtils.checkServerIsDownAndClose( retCode, this );
        SOQOLExceptionUtils.checkAndThrowException(
                retCode, SOQOLExceptionUtils.ErrorMessage.ERR_COMMIT_CONNECTION, this, errorHolder );
    }

    @Override
    public void rollback() throws SQLException {

        if ( SOQOLLogging.isLoggable( Level.INFO ) ) {
            SOQOLLogging.info( String.format( "%s rollback.", objId ) );
        }
        checkClosedAndThrowException();
        SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        int retCode = jdbcLibHolder.rollbackConnection( getHandle(), errorHolder );
        // Same order as commit: server-down handling first, then the exception for any error code.
        SOQOLUtils.checkServerIsDownAndClose( retCode, this );
        SOQOLExceptionUtils.checkAndThrowException(
                retCode, SOQOLExceptionUtils.ErrorMessage.ERR_ROLLBACK_CONNECTION, this, errorHolder );

    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkClosedAndThrowException();
        // Built on first call and reused until close() drops it.
        if ( databaseMetaData == null ) {
            databaseMetaData = new SOQOLDatabaseMetaDataImpl( this, connectInfo );
        }
        return databaseMetaData;
    }

    @Override
    public boolean isReadOnly() throws SQLException {

        checkClosedAndThrowException();
        // The connection always reports read-write; setReadOnly accepts false and rejects true.
        return false;
    }

    @Override
    public void setReadOnly( boolean readOnly ) throws SQLException {

        checkClosedAndThrowException();
        if ( readOnly ) {
            throw new SQLFeatureNotSupportedException(
                    "SOQOLConnectionImpl::setReadOnly(true): not supported" );
        }
    }

    @Override
    public String getCatalog() throws SQLException {

        checkClosedAndThrowException();

        final String sql = "select current_dbname()";
        // closeOnCompletion makes rs.close() also close this statement.
        Statement stmt = this.createStatement();
        stmt.closeOnCompletion();
        ResultSet rs = stmt.executeQuery( sql );
        String catalog = null;
        if ( rs.next() ) {
            catalog = rs.getString( 1 );
        }
        rs.close();
        return catalog;
    }

    @Override
    public void setCatalog( String catalog ) throws SQLException {

        // Only checks that the connection is open; the catalog is not stored anywhere.
        checkClosedAndThrowException();
        // The catalog is ignored.
    }

    @Override
    public int getTransactionIsolation() throws SQLException {

        checkClosedAndThrowException();
        // Read from the server on each call; with no row, null is passed to the mapping.
        try ( ResultSet rs = executeQuery( SOQOLConstants.TXIsolationMode.getTxIsolationModeSql() ) ) {
            String mode = rs.next() ? rs.getString( 1 ) : null;
            return SOQOLConstants.TXIsolationMode.getTXIsolationIdxByString( mode );
        }
    }

    @Override
    public void setTransactionIsolation( int level ) throws SQLException {

        checkClosedAndThrowException();

        // Only levels accepted by this connection's metadata are applied; outside autocommit the
        // open transaction is committed first so the switch is not made inside it.
        if ( getMetaData().supportsTransactionIsolationLevel( level ) ) {
            final SOQOLConstants.TXIsolationMode txIsolationMode = SOQOLConstants.TXIsolationMode.getTXIsolationModeByIdx( level );
            if ( !getAutoCommit() ) {
                commit();
            }
            executeSql( txIsolationMode.getTXSqlQuery() );
            return;
        }

        // Every other level ends here with SQLSTATE HYC00.
        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::setTransactionIsolation(" + level + ") : not supported",
                "HYC00" );
    }

    @Override
    public SQLWarning getWarnings() {
        // Warnings are never collected, so there is never anything to return or clear.
        return null;
    }

    @Override
    public void clearWarnings() {
        // Empty
    }

    @Override
    public Statement createStatement( int resultSetType, int resultSetConcurrency ) throws SQLException {

        // Only forward-only, read-only statements exist; any other pair is rejected instead of
        // being quietly downgraded.
        if ( resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ) {
            return createStatement();
        }

        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::createStatement(" + resultSetType + ", " + resultSetConcurrency + "): not supported",
                "HYC00" );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException {

        // Same rule as createStatement: only forward-only and read-only reach the cache-aware
        // prepareStatement.
        if ( resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ) {
            return prepareStatement( sql );
        }

        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::prepareStatement(" + resultSetType + ", " + resultSetConcurrency + "): not supported",
                "HYC00" );
    }

    @Override
    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException {

        // Same rule again for callable statements.
        if ( resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ) {
            return prepareCall( sql );
        }

        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::prepareCall(" + resultSetType + ", " + resultSetConcurrency + "): not supported",
                "HYC00" );
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {

        checkClosedAndThrowException();
        // Returns a copy, so changes made by the caller do not reach the connection's map.
        Map<String, Class<?>> map = new HashMap<>( typeMap.size() );
        map.putAll( typeMap );
        return map;
    }

    @Override
    public void setTypeMap( Map<String, Class<?>> map ) throws SQLException {

        checkClosedAndThrowException();
        // The old map is always cleared; a null or empty argument leaves it empty.
        typeMap.clear();
        if ( map != null && !map.isEmpty() ) {
            typeMap.putAll( map );
        }
    }

    @Override
    public int getHoldability() throws SQLException {

        checkClosedAndThrowException();
        // Fixed value; setHoldability accepts only this one.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public void setHoldability( int holdability ) throws SQLException {

        checkClosedAndThrowException();
        if ( holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT ) {
            return;
        }

        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::setHoldability(" + holdability + "): not supported",
                "HYC00"
        );
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {

        checkClosedAndThrowException();
        // The factory creates an unnamed savepoint whose SQL is run now; the returned object is
        // later given to rollback or releaseSavepoint.
        SOQOLSavepoint soqolSavepoint = SOQOLSavepointFactory.createSavepoint();
        executeSql( soqolSavepoint.composeSetSavepointSql() );
        return soqolSavepoint;
    }

    @Override
    public Savepoint setSavepoint( String name ) throws SQLException {

        checkClosedAndThrowException();
        // The named variant works the same way, with the name taken into the generated SQL.
        SOQOLSavepoint soqolSavepoint = SOQOLSavepointFactory.createSavepoint( name );
        executeSql( soqolSavepoint.composeSetSavepointSql() );
        return soqolSavepoint;
    }

    @Override
    public void rollback( Savepoint savepoint ) throws SQLException {

        checkClosedAndThrowException();
        // Any Savepoint, also one made elsewhere, is converted by the factory before its rollback
        // SQL is composed.
        SOQOLSavepoint soqolSavepoint = SOQOLSavepointFactory.createSavepoint( savepoint );
        executeSql( soqolSavepoint.composeRollbackSavepointSql() );
    }

    @Override
    public void releaseSavepoint( Savepoint savepoint ) throws SQLException {

        checkClosedAndThrowException();
        // Converted the same way before the release SQL is composed.
        SOQOLSavepoint soqolSavepoint = SOQOLSavepointFactory.createSavepoint( savepoint );
        executeSql( soqolSavepoint.composeReleaseSavepointSql() );
    }

    @Override
    public Statement createStatement( int resultSetType, int resultSetConcurrency, int resultSetHoldability )
            throws SQLException {

        // Holdability is validated first, so an unsupported holdability fails before type and
        // concurrency are checked.
        setHoldability( resultSetHoldability );
        return createStatement( resultSetType, resultSetConcurrency );
    }

    @Override
    public PreparedStatement prepareStatement(
            String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability )
            throws SQLException {

        // Same order: holdability, then type and concurrency, then the cached prepare.
        setHoldability( resultSetHoldability );
        return prepareStatement( sql, resultSetType, resultSetConcurrency );
    }

    @Override
    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability )
            throws SQLException {

        // Same order for callable statements.
        setHoldability( resultSetHoldability );
        return prepareCall( sql, resultSetType, resultSetConcurrency );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int autoGeneratedKeys ) throws SQLException {

        // Only NO_GENERATED_KEYS is supported; asking for generated keys is rejected.
        if ( autoGeneratedKeys == Statement.NO_GENERATED_KEYS ) {
            return prepareStatement( sql );
        }
        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::prepareStatement(sql, " + autoGeneratedKeys + "): not supported.",
                "HYC00" );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int[] columnIndexes ) throws SQLException {

        // A null or empty index array asks for no keys, so it is treated like the plain prepare.
        if ( columnIndexes == null || columnIndexes.length <= 0 ) {
            return prepareStatement( sql );
        }

        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::prepareStatement(String sql, int[] columnIndexes): not supported",
                "HYC00" );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, String[] columnNames ) throws SQLException {

        // Same rule for column names: null or empty means no keys requested.
        if ( columnNames == null || columnNames.length <= 0 ) {
            return prepareStatement( sql );
        }

        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::prepareStatement(String sql, String[] columnNames): not supported",
                "HYC00" );
    }

    @Override
    public Clob createClob() throws SQLException {

        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::createClob: not supported", "HYC00" );
    }

    @Override
    public Blob createBlob() throws SQLException {

        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::createBlob: not supported", "HYC00" );
    }

    @Override
    public NClob createNClob() throws SQLException {

        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::createNClob: not supported", "HYC00" );
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {

        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::createSQLXML: not supported", "HYC00" );
    }

    @Override
    public boolean isValid( int timeout ) {
        // Valid means a trivial query runs; any SQLException, including the closed-connection
        // error from createStatement, gives false.
        boolean isValid = false;
        try ( Statement stmt = createStatement() ) {
            stmt.execute( "select 1 as dummy" );
            isValid = true;
        } catch ( SQLException e ) {
            isValid = false;
        }
        return isValid;
    }

    @Override
    public void setClientInfo( String name, String value ) throws SQLClientInfoException {

        // Any SQLException, the closed check included, is rethrown as SQLClientInfoException
        // marking this name with REASON_UNKNOWN.
        try {
            checkClosedAndThrowException();
            clientInfo.setClientInfo( name, value );
        } catch ( SQLException e ) {
            Map<String, ClientInfoStatus> failedInfo = new HashMap<>( 1 );
            failedInfo.put( name, ClientInfoStatus.REASON_UNKNOWN );
            throw new SQLClientInfoException( "SOQOLConnectionImpl::setClientInfo", failedInfo, e );
        }
    }

    @Override
    public String getClientInfo( String name ) throws SQLException {

        checkClosedAndThrowException();
        return clientInfo.getClientInfo( name );
    }

    @Override
    public Properties getClientInfo() throws SQLException {

        checkClosedAndThrowException();
        return clientInfo.getClientInfo();
    }

    @Override
    public void setClientInfo( Properties properties ) throws SQLClientInfoException {

        try {
            checkClosedAndThrowException();
            clientInfo.setClientInfo( properties );
        } catch ( SQLException e ) {
            // On failure every supplied property name is marked REASON_UNKNOWN; a null Properties
            // gives an empty failure map.
            Map<String, ClientInfoStatus> failedInfo = new HashMap<>( properties != null ? properties.size() : 0 );
            Enumeration<String> pNames = properties != null ? (Enumeration<String>) properties.propertyNames() : null;
            while ( pNames != null && pNames.hasMoreElements() ) {
                String name = pNames.nextElement();
                failedInfo.put( name, ClientInfoStatus.REASON_UNKNOWN );
            }
            throw new SQLClientInfoException( "SOQOLConnectionImpl::setClientInfo", failedInfo, e );
        }
    }

    @Override
    public Array createArrayOf( String typeName, Object[] elements ) throws SQLException {

        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::createArrayOf: not supported", "HYC00" );
    }

    @Override
    public Struct createStruct( String typeName, Object[] attributes ) throws SQLException {

        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::createStruct: not supported", "HYC00" );
    }

    @Override
    public String getSchema() throws SQLException {

        checkClosedAndThrowException();

        final String sql = "select current_schema()";
        // Same pattern as getCatalog: closing the result set also closes the statement.
        Statement stmt = this.createStatement();
        stmt.closeOnCompletion();
        ResultSet rs = stmt.executeQuery( sql );
        String schema = null;
        if ( rs.next() ) {
            schema = rs.getString( 1 );
        }
        rs.close();
        return schema;
    }

    @Override
    public void setSchema( String schema ) {
        // Empty
    }

    @Override
    public void abort( Executor executor ) throws SQLException {

        // Aborting a closed connection does nothing.
        if ( isClosed() ) {
            return;
        }
        // With no executor the kill runs on the caller's thread and its SQLException propagates.
        // With an executor the exception is only logged.

        if ( executor == null ) {
            abort( jdbcLibHolder, this, connectInfo );
        } else {
            executor.execute( () -> {
                try {
                    abort( jdbcLibHolder, this, connectInfo );
                } catch ( SQLException e ) {
                    SOQOLLogging.severe( e.getMessage() );
                }
            } );
        }
    }

    @Override
    public void setNetworkTimeout( Executor executor, int milliseconds ) throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::setNetworkTimeout: not supported", "HYC00" );
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "SOQOLConnectionImpl::getNetworkTimeout: not supported", "HYC00" );
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException {

        // Delegated to the wrapper utilities; isWrapperFor below checks only whether this class
        // can be assigned to iface.
        return SOQOLWrapperUtils.unwrap( iface, this );
    }

    @Override
    public boolean isWrapperFor( Class<?> iface ) {

        return iface.isAssignableFrom( getClass() );
    }


    @Override
    public byte[] getHandle() {
        // Read under this object's monitor so it pairs with setHandle and freeHandle.
        synchronized ( this ) {
            return connectionHandle;
        }
    }

    @Override
    public void setHandle( byte[] handle ) {
        synchronized ( this ) {
            // The closed flag and the handle change under one lock: null marks closed, a non-null
            // handle marks open.
            isClosed.set( handle == null );
            connectionHandle = handle;
        }
    }

    @Override
    public void freeHandle() {
        // The lock is held across the check, the native free and the reset, so two threads cannot
        // free one handle twice; the nested getHandle and setHandle calls re-enter the same
        // monitor.
        synchronized ( this ) {
            if ( getHandle() != null ) {
                jdbcLibHolder.freeConnectionHandle( getHandle() );
                setHandle( null );
            }
        }
    }

    @Override
    public void free() {
        // Releases children through onFree, then the handle, with no native close call; abort uses
        // this once the session has been killed.
        SOQOLUtils.onFree( autoCloseables );
        freeHandle();
    }

    @Override
    public String toString() {
        return objId;
    }

    protected void checkClosedAndThrowException() throws SQLException {

        // Throws the driver's closed-connection error, with objId in the message arguments.
        if ( this.isClosed() ) {
            SOQOLExceptionUtils.checkAndThrowException(
                    SOQOL_CONNECTION_CLOSED,
                    SOQOLExceptionUtils.getDriverErrorMessage( SOQOL_CONNECTION_CLOSED ),
                    this, null, objId );
        }

    }

    protected void checkAutoCommitAndThrowException() throws SQLException {

        // getAutoCommit may run a server query here when no value has been cached yet.
        if ( this.getAutoCommit() ) {
            SOQOLExceptionUtils.checkAndThrowException(
                    SOQOL_CONNECTION_AUTOCOMMIT,
                    SOQOLExceptionUtils.getDriverErrorMessage( SOQOL_CONNECTION_AUTOCOMMIT ),
                    this, null );
        }
    }

    private void executeSql( String sql ) throws SQLException {

        // The statement is closed in finally, so a failing execute does not leave it open.
        Statement stmt = this.createStatement();
        try {
            stmt.execute( sql );
        } finally {
            stmt.close();
        }
    }

    protected ResultSet executeQuery( String sql ) throws SQLException {

        Statement stmt = this.createStatement();
        // The caller must close the returned result set; closeOnCompletion then closes this
        // statement as well.
        stmt.closeOnCompletion();
        return stmt.executeQuery( sql );
    }

    private void onClose() {
        // The ALL type asks that children of every kind be closed.
        SOQOLUtils.onClose(
                autoCloseables, new SOQOLAutoCloseable.AutoCloseableType[] { SOQOLAutoCloseable.AutoCloseableType.ALL }, objId );
    }

    private void setAutoCommit( SOQOLConstants.AutocommitMode autoCommitMode ) throws SQLException {

        checkClosedAndThrowException();
        executeSql( autoCommitMode.getSqlQuery() );
        // The cached flag changes only after the SQL succeeds; if executeSql throws, the old value
        // stays.
        this.autocommit = ( autoCommitMode == SOQOLConstants.AutocommitMode.VSQL_AUTOCOMMIT_ON );
    }


    private <T extends SOQOLCachedStatement> T getCachedStatement( String sql, boolean callable ) throws SQLException {
        // With a threshold of 1 or less the cache is skipped and each call builds a new statement
        // without taking the lock.
        if ( cacheThreshold > 1 ) {
            // The lock covers lookup, attach and insertion, so two threads cannot both attach the
            // same cached statement.
            synchronized ( stmtCache ) {
                // The prefix keeps a callable and a prepared statement for the same SQL text under
                // separate keys.
                CacheKey key = new CacheKey( ( callable ? "c_" : "p_" ) + sql );
                CacheBasicValue<SOQOLCachedStatement> stmtItem = stmtCache.getItem( key );

                if ( stmtItem != null && stmtItem.getValue() != null ) {
                    // A cached statement is handed out only while it is detached; attach() marks
                    // it in use for this caller.
                    if ( !stmtItem.getValue().isAttached() ) {
                        stmtItem.getValue().attach();
                        if ( SOQOLLogging.isLoggable( Level.FINE ) ) {
                            SOQOLLogging.fine( String.format( "%s get stmt (%s) from cache", objId, stmtItem.getValue().getObjectId() ) );
                        }
                        return (T) stmtItem.getValue();
                    }
                    // The cached statement is in use, so hand out a fresh one
                    return callable ?
                           (T) new SOQOLCallableStatementImpl( jdbcLibHolder, this, clientInfo, charset, sql ) :
                           (T) new SOQOLPreparedStatementImpl( jdbcLibHolder, this, clientInfo, charset, sql );
                }

                // Cache miss: a new statement is built, then the SQL counter decides whether it is
                // also stored.
                T stmt = callable ?
                         (T) new SOQOLCallableStatementImpl( jdbcLibHolder, this, clientInfo, charset, sql ) :
                         (T) new SOQOLPreparedStatementImpl( jdbcLibHolder, this, clientInfo, charset, sql );

                // First sight of a text adds a null entry to sqlCache; later calls compare that
                // entry's count with the threshold and, once it is reached, store the new
                // statement in stmtCache, which is still returned to this caller.
                CacheBasicValue<String> item = sqlCache.getItem( key );
                if ( item == null ) {
                    sqlCache.put( key, null );
                } else if ( item.getCount() >= cacheThreshold ) {
                    stmtCache.put( key, stmt );
                }
                return stmt;
            }
        }
        return callable ?
               ( T ) new SOQOLCallableStatementImpl( jdbcLibHolder, this, clientInfo, charset, sql ) :
               ( T ) new SOQOLPreparedStatementImpl( jdbcLibHolder, this, clientInfo, charset, sql );
    }

    private Charset extractAndSetCharset( SOQOLDriverParams driverParams ) {

        // An explicit connection charset wins, and no native charset call is made.
        if ( driverParams.getConnCharset() != null ) {
            return driverParams.getConnCharset();
        }

        // Otherwise the server charset name is used if a Java charset exists for it and the native
        // call to set it returns a non-negative code; a negative code logs a warning and an
        // unknown name falls back to the default silently.
        String srvCharset = jdbcLibHolder.getSrvCharset( getHandle() );
        Charset charset = SOQOLUtils.getCharsetByName( srvCharset );
        if ( charset != null ) {
            int code = jdbcLibHolder.setConnCharset( getHandle(), srvCharset );
            if ( code < 0 ) {
                charset = SOQOLDriverParams.DEFAULT_CHARSET;
                SOQOLLogging.warning( String.format( "%s set conn charset %s error: %d.", objId, srvCharset, code ) );
            }
        } else {
            charset = SOQOLDriverParams.DEFAULT_CHARSET;
        }

        return charset;
    }

    private void abort( SOQOLJDBCLib jdbcLibHolder,
                        SOQOLConnection connectionToCancel,
                        URLParser.ConnectInfo connectInfo ) throws SQLException {
        // The kill runs over a second connection opened with the same connect info;
        // try-with-resources closes that connection and its statement afterwards.
        try ( Connection conn = new SOQOLConnectionImpl( jdbcLibHolder, connectInfo );
              Statement stmt = conn.createStatement() ) {

            String sql = String.format( "alter database kill session %d /*immediate*/",
                                        connectionToCancel.getSessionId() );
            stmt.execute( sql );
            // Local cleanup only happens after the kill succeeds; if execute throws, the target
            // connection keeps its handle and children.
            connectionToCancel.free();
        }
    }
}
