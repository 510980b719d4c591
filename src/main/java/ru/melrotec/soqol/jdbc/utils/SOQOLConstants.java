/*
 * Holds the driver's session settings and type tables: enums that turn JDBC isolation levels and
 * autocommit flags into SQL text, plus three type catalogues (C-level codes, database SQL types
 * with their Java classes, and JDBC types that tie a java.sql.Types code to one of each). A lazily
 * created singleton keeps four maps from integer codes back to SOQOLJdbcType. Two of them, keyed
 * by the JDBC type's own index and by its java.sql.Types code, are filled by the SOQOLJdbcType
 * constructors as that enum initializes. The other two, keyed by SQL type index and by C type
 * index, are filled by init() on the first lookup. Every lookup returns VJ_UNKHOWN for a code with
 * no entry.
 */
package ru.melrotec.soqol.jdbc.utils;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.RowId;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SOQOLConstants {

    /**
     * Created on the first getInstance() call, which may come from a SOQOLJdbcType constructor
     * rather than from a caller of the lookup methods.
     */
    private static SOQOLConstants instance;
    /**
     * Keyed by SOQOLJdbcType.typeIdx (1 to 38, and -9999 for VJ_UNKHOWN); written only by the
     * SOQOLJdbcType constructor.
     */
    private Map<Integer, SOQOLJdbcType> indexByIdx = new HashMap<>(1);
    /**
     * Keyed by java.sql.Types codes, e.g. Types.VARCHAR (12) maps to VJ_VARCHAR; written only by
     * the SOQOLJdbcType constructor, where a repeated code would replace the earlier entry.
     */
    private Map<Integer, SOQOLJdbcType> indexBySQLType = new HashMap<>(1);
    /**
     * Keyed by SOQOLSQLType.typeIdx and filled only by init(); several keys share one value, e.g.
     * 11, 14 and 24 all map to VJ_TIMESTAMP.
     */
    private Map<Integer, SOQOLJdbcType> indexByVSQLType = new HashMap<>(1);
    /**
     * Keyed by SOQOLCType.typeIdx and filled only by init(), so it stays empty until the first
     * lookup.
     */
    private Map<Integer, SOQOLJdbcType> indexByVCType = new HashMap<>(1);
    /**
     * Set as the last step of init(); each lookup calls init() while this is false.
     */
    private boolean wasInit = false;

    private SOQOLConstants() { }

    public static SOQOLConstants getInstance() {
        if (instance == null)
            instance = new SOQOLConstants();
        return instance;
    }

    /**
     * The indexes are java.sql.Connection's transaction isolation levels. The first string in
     * each list is the one sent to the server, and the rest are accepted aliases when parsing.
     */
    public static enum TXIsolationMode {
        /**
         * Matches Connection.TRANSACTION_NONE (0) and is also what both static finders return when
         * nothing matches.
         */
        VSQL_TX_NONE(Connection.TRANSACTION_NONE, new String[] {""}),
        VSQL_TX_READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED, new String[] {"READ COMMITTED SNAPSHOT", "READ COMMITTED"}),
        VSQL_TX_REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ, new String[] {"REPEATABLE READ"}),
        VSQL_TX_SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE, new String[] {"SERIALIZABLE SNAPSHOT", "SERIALIZABLE"});

        private final int txIsolationModeIdx;
        private final String[] txIsolationModeStrList;
        private static final String TRANSACTION_LEVEL_SQL = "SET TRANSACTION ISOLATION LEVEL %s";
        TXIsolationMode(int txIsolationModeIdx, String[] txIsolationModeStrList) {
            this.txIsolationModeIdx = txIsolationModeIdx;
            this.txIsolationModeStrList = txIsolationModeStrList;
        }

        public int getTXIsolationModeIdx() {
            return txIsolationModeIdx;
        }

        /**
         * Uses only the first string, so VSQL_TX_SERIALIZABLE yields "SET TRANSACTION ISOLATION
         * LEVEL SERIALIZABLE SNAPSHOT"; the plain alias is never sent.
         */
        public String getTXSqlQuery() {
            return String.format(TRANSACTION_LEVEL_SQL, txIsolationModeStrList[0]);
        }

        /**
         * Scans constants in declaration order for an equal Connection level; a level with no
         * constant, such as Connection.TRANSACTION_READ_UNCOMMITTED (1), falls back to
         * VSQL_TX_NONE.
         */
        public static TXIsolationMode getTXIsolationModeByIdx(int txIsolationModeIdx) {
            return Arrays.stream(TXIsolationMode.values())
                    .filter(t -> (txIsolationModeIdx == t.getTXIsolationModeIdx()))
                    .findFirst().orElse(TXIsolationMode.VSQL_TX_NONE);
        }

        /**
         * A mode matches when any of its strings equals the input ignoring case; the first
         * matching mode in declaration order wins and its Connection level is returned. For
         * example "read committed" returns 2 and "Serializable Snapshot" returns 8, while an
         * unknown text or null (equalsIgnoreCase(null) is false) returns 0 from VSQL_TX_NONE.
         */
        public static int getTXIsolationIdxByString(String txIsolationMode) {
            return Arrays.stream(TXIsolationMode.values())
                    .filter(t -> !(Arrays.stream(t.txIsolationModeStrList)
                            .filter(s -> s.equalsIgnoreCase(txIsolationMode))
                            .findFirst().orElse("").equals("")))
                    .findFirst().orElse(TXIsolationMode.VSQL_TX_NONE).txIsolationModeIdx;
        }

        /**
         * Returns fixed query text that reads the session's current isolation level; it does not
         * depend on any constant.
         */
        public static String getTxIsolationModeSql() {
            return "select current_isolation_level()";
        }
    }

    public static enum AutocommitMode {
        VSQL_AUTOCOMMIT_ON("on"),
        VSQL_AUTOCOMMIT_OFF("off");

        private final String sqlQuery;
        /**
         * Formatted once per constant in the constructor, so VSQL_AUTOCOMMIT_ON always returns
         * "alter session set autocommit='on'" without reformatting.
         */
        private static final String AUTOCOMMIT_SQL = "alter session set autocommit='%s'";
        AutocommitMode(String autocommitMode) {
            sqlQuery = String.format(AUTOCOMMIT_SQL, autocommitMode);
        }

        public String getSqlQuery() {
            return sqlQuery;
        }

        /**
         * true selects VSQL_AUTOCOMMIT_ON and false selects VSQL_AUTOCOMMIT_OFF; there is no other
         * outcome.
         */
        public static AutocommitMode getAutocommitModeByBoolean(boolean autocommitMode) {
            return autocommitMode ? VSQL_AUTOCOMMIT_ON : VSQL_AUTOCOMMIT_OFF;
        }

        /**
         * The query yields one boolean column named mode, true only when the session's autocommit
         * option value is exactly 'on'.
         */
        public static String getAutocommitModeSql() {
            return "select value = 'on' as mode from info.vsession_options where name = 'autocommit'";
        }
    }

    /**
     * Index codes 1 to 14 plus -9999; these codes are the keys of indexByVCType and the values
     * returned by SOQOLJdbcType.getSOQOLCTypeIdx().
     */
    public static enum SOQOLCType {

        VC_UNKHOWN(-9999),
        VC_INT(1),
        VC_INT64(2),
        VC_CHAR(3),
        VC_CHAR16(4),
        VC_CURSOR(5),
        VC_DOUBLE(6),
        VC_FLOAT(7),
        /**
         * init() maps VC_NATIVE explicitly to VJ_UNKHOWN, so its lookup result matches that of an
         * unlisted code.
         */
        VC_NATIVE(8),
        VC_BINARY(9),
        VC_DATE(10),
        VC_TIME(11),
        VC_TIMESTAMP(12),
        /**
         * No SOQOLJdbcType constant uses VC_NUMERIC, yet init() indexes it to VJ_NUMERIC.
         */
        VC_NUMERIC(13),
        VC_LAST(14);

        private int typeIdx;

        SOQOLCType(int typeIdx) {
            this.typeIdx = typeIdx;
        }

        public int getTypeIdx() {
            return this.typeIdx;
        }

    }

    /**
     * Each constant carries an index (0 to 31), the type name returned by getTypeName() and the
     * Java class for its values.
     */
    public static enum SOQOLSQLType {
        VSQL_UNKNOWN_TYPE(0, "", null),
        VSQL_INT(1, "INTEGER", Integer.class),
        VSQL_SMALLINT(2, "SMALLINT", Short.class),
        VSQL_BIGINT(3, "BIGINT", Long.class),
        VSQL_CHAR(4, "CHAR", String.class),
        VSQL_VARCHAR(5, "VARCHAR", String.class),
        VSQL_LONGVARCHAR(6, "LONGVARCHAR", String.class),
        VSQL_FLOAT(7, "FLOAT", Float.class),
        VSQL_DOUBLE(8, "DOUBLE", Double.class),
        /**
         * The name returned here is "NUMBER", not "DECIMAL", while VSQL_NUMERIC keeps "NUMERIC".
         */
        VSQL_DECIMAL(9, "NUMBER", BigDecimal.class),
        VSQL_BOOLEAN(10, "BOOLEAN", Boolean.class),
        VSQL_DATETIME(11, "DATETIME", Timestamp.class),
        VSQL_DATE(12, "DATE", Date.class),
        VSQL_TIME(13, "TIME", Time.class),
        VSQL_INTERVAL(14, "INTERVAL", null),
        VSQL_BINARY(15, "BINARY", byte[].class),
        VSQL_VARBINARY(16, "VARBINARY", byte[].class),
        VSQL_LONGVARBINARY(17, "LONGVARBINARY", InputStream.class),
        VSQL_BIT(18, "BIT", Boolean.class),
        VSQL_UNICODE(19, "UNICODE", String.class),
        VSQL_UNICODE_VARCHAR(20, "UNICODE_VARCHAR", String.class),
        VSQL_UNICODE_LONGVARCHAR(21, "UNICODE_LONGVARCHAR", String.class),
        VSQL_CURSOR(22, "CURSOR", null),
        VSQL_BINARY_INTEGER(23, "BINARY_INTEGER", null),
        VSQL_TIMESTAMP(24, "TIMESTAMP", Timestamp.class),
        VSQL_BLOB(25, "BLOB", InputStream.class),
        VSQL_CLOB(26, "CLOB", Reader.class),
        VSQL_ROWID(27, "ROWID", RowId.class),
        VSQL_REFCURSOR(28, "REFCURSOR", null),
        VSQL_BINARY_B128(29, "BINARY_B128", null),
        VSQL_NUMERIC(30, "NUMERIC", BigDecimal.class),
        VSQL_LAST(31, "", null);

        private int typeIdx;
        private String typeName;
        /**
         * Null for seven constants (unknown, interval, cursor, binary integer, refcursor, binary
         * B128 and last), so callers of getClazz() must handle null.
         */
        private Class clazz;

        SOQOLSQLType(int typeIdx, String typeName, Class clazz) {
            this.typeIdx = typeIdx;
            this.typeName = typeName;
            this.clazz = clazz;
        }

        public int getTypeIdx() {
            return this.typeIdx;
        }

        public String getTypeName() {
            return this.typeName;
        }

        public Class getClazz() {
            return clazz;
        }

    }

    /**
     * Each constant pairs its own index and a java.sql.Types code with a C type and a SQL type;
     * mappings are many-to-one, e.g. VJ_TINYINT and VJ_SMALLINT both use VSQL_SMALLINT.
     */
    public static enum SOQOLJdbcType {

        /**
         * Uses -9999 for both its index and its JDBC code, so both constructor-filled maps also
         * hold that key.
         */
        VJ_UNKHOWN(-9999, -9999, SOQOLCType.VC_UNKHOWN, SOQOLSQLType.VSQL_UNKNOWN_TYPE),
        VJ_BIT(1, Types.BIT, SOQOLCType.VC_INT, SOQOLSQLType.VSQL_BIT),
        VJ_TINYINT(2, Types.TINYINT, SOQOLCType.VC_INT, SOQOLSQLType.VSQL_SMALLINT),
        VJ_SMALLINT(3, Types.SMALLINT, SOQOLCType.VC_INT, SOQOLSQLType.VSQL_SMALLINT),
        VJ_INTEGER(4, Types.INTEGER, SOQOLCType.VC_INT, SOQOLSQLType.VSQL_INT),
        VJ_BIGINT(5, Types.BIGINT, SOQOLCType.VC_INT64, SOQOLSQLType.VSQL_BIGINT),
        VJ_FLOAT(6, Types.FLOAT, SOQOLCType.VC_FLOAT, SOQOLSQLType.VSQL_FLOAT),
        VJ_REAL(7, Types.REAL, SOQOLCType.VC_FLOAT, SOQOLSQLType.VSQL_FLOAT),
        VJ_DOUBLE(8, Types.DOUBLE, SOQOLCType.VC_DOUBLE, SOQOLSQLType.VSQL_DOUBLE),
        /**
         * Its C type is VC_CHAR, but indexByVCType maps VC_CHAR to VJ_VARCHAR, so going from
         * VJ_NUMERIC to its C type and back yields VJ_VARCHAR, not VJ_NUMERIC.
         */
        VJ_NUMERIC(9, Types.NUMERIC, SOQOLCType.VC_CHAR, SOQOLSQLType.VSQL_NUMERIC),
        VJ_DECIMAL(10, Types.DECIMAL, SOQOLCType.VC_CHAR, SOQOLSQLType.VSQL_DECIMAL),
        VJ_CHAR(11, Types.CHAR, SOQOLCType.VC_CHAR, SOQOLSQLType.VSQL_CHAR),
        VJ_VARCHAR(12, Types.VARCHAR, SOQOLCType.VC_CHAR, SOQOLSQLType.VSQL_VARCHAR),
        VJ_LONGVARCHAR(13, Types.LONGVARCHAR, SOQOLCType.VC_CHAR, SOQOLSQLType.VSQL_LONGVARCHAR),
        VJ_DATE(14, Types.DATE, SOQOLCType.VC_DATE, SOQOLSQLType.VSQL_DATE),
        VJ_TIME(15, Types.TIME, SOQOLCType.VC_TIME, SOQOLSQLType.VSQL_TIME),
        VJ_TIMESTAMP(16, Types.TIMESTAMP, SOQOLCType.VC_TIMESTAMP, SOQOLSQLType.VSQL_TIMESTAMP),
        VJ_BINARY(17, Types.BINARY, SOQOLCType.VC_BINARY, SOQOLSQLType.VSQL_BINARY),
        VJ_VARBINARY(18, Types.VARBINARY, SOQOLCType.VC_BINARY, SOQOLSQLType.VSQL_VARBINARY),
        VJ_LONGVARBINARY(19, Types.LONGVARBINARY, SOQOLCType.VC_BINARY, SOQOLSQLType.VSQL_LONGVARBINARY),
        VJ_OTHER(20, Types.OTHER, SOQOLCType.VC_UNKHOWN, SOQOLSQLType.VSQL_UNKNOWN_TYPE),
        VJ_JAVA_OBJECT(21, Types.JAVA_OBJECT, SOQOLCType.VC_UNKHOWN, SOQOLSQLType.VSQL_UNKNOWN_TYPE),
        VJ_DISTINCT(22, Types.DISTINCT, SOQOLCType.VC_UNKHOWN, SOQOLSQLType.VSQL_UNKNOWN_TYPE),
        VJ_STRUCT(23, Types.STRUCT, SOQOLCType.VC_UNKHOWN, SOQOLSQLType.VSQL_UNKNOWN_TYPE),
        VJ_ARRAY(24, Types.ARRAY, SOQOLCType.VC_UNKHOWN, SOQOLSQLType.VSQL_UNKNOWN_TYPE),
        VJ_BLOB(25, Types.BLOB, SOQOLCType.VC_BINARY, SOQOLSQLType.VSQL_BLOB),
        VJ_CLOB(26, Types.CLOB, SOQOLCType.VC_CHAR, SOQOLSQLType.VSQL_CLOB),
        VJ_REF(27, Types.REF, SOQOLCType.VC_UNKHOWN, SOQOLSQLType.VSQL_UNKNOWN_TYPE),
        VJ_DATALINK(28, Types.DATALINK, SOQOLCType.VC_UNKHOWN, SOQOLSQLType.VSQL_UNKNOWN_TYPE),
        VJ_BOOLEAN(29, Types.BOOLEAN, SOQOLCType.VC_INT, SOQOLSQLType.VSQL_BOOLEAN),
        VJ_ROWID(30, Types.ROWID, SOQOLCType.VC_BINARY, SOQOLSQLType.VSQL_ROWID),
        VJ_NCHAR(31, Types.NCHAR, SOQOLCType.VC_CHAR16, SOQOLSQLType.VSQL_UNICODE),
        VJ_NVARCHAR(32, Types.NVARCHAR, SOQOLCType.VC_CHAR16, SOQOLSQLType.VSQL_UNICODE_VARCHAR),
        VJ_LONGNVARCHAR(33, Types.LONGNVARCHAR, SOQOLCType.VC_CHAR16, SOQOLSQLType.VSQL_UNICODE_LONGVARCHAR),
        VJ_NCLOB(34, Types.NCLOB, SOQOLCType.VC_CHAR16, SOQOLSQLType.VSQL_CLOB),
        VJ_SQLXML(35, Types.SQLXML, SOQOLCType.VC_UNKHOWN, SOQOLSQLType.VSQL_UNKNOWN_TYPE),
        VJ_REF_CURSOR(36, Types.REF_CURSOR, SOQOLCType.VC_CURSOR, SOQOLSQLType.VSQL_REFCURSOR),
        VJ_TIME_WITH_TIMEZONE(37, Types.TIME_WITH_TIMEZONE, SOQOLCType.VC_TIME, SOQOLSQLType.VSQL_TIME),
        VJ_TIMESTAMP_WITH_TIMEZONE(38, Types.TIMESTAMP_WITH_TIMEZONE, SOQOLCType.VC_TIMESTAMP, SOQOLSQLType.VSQL_TIMESTAMP);

        private int typeIdx;
        private int sqlType;
        private SOQOLCType soqolCType;
        private SOQOLSQLType soqolSqlType;

        SOQOLJdbcType(int typeIdx, int sqlType, SOQOLCType soqolCType, SOQOLSQLType soqolSqlType) {
            this.typeIdx = typeIdx;
            this.sqlType = sqlType;
            this.soqolCType = soqolCType;
            this.soqolSqlType = soqolSqlType;

            // Constructors run during enum class initialization, before any constant is usable;
            // getInstance() creates the singleton if needed so the first use of any constant fills
            // both maps for all 39 constants.
            SOQOLConstants.getInstance().indexByIdx.put(typeIdx, this);
            SOQOLConstants.getInstance().indexBySQLType.put(sqlType, this);
        }

        public int getTypeIdx() {
            return this.typeIdx;
        }

        public int getSqlType() {
            return this.sqlType;
        }

        public SOQOLCType getSOQOLCType() {
            return this.soqolCType;
        }

        public SOQOLSQLType getSOQOLSQLType() {
            return this.soqolSqlType;
        }

        /**
         * Shortcut for the C type's index, e.g. 2 for VJ_BIGINT through VC_INT64.
         */
        public int getSOQOLCTypeIdx() { return this.getSOQOLCType().getTypeIdx(); }

        public int getSOQOLSQLTypeIdx() { return this.getSOQOLSQLType().getTypeIdx(); }

        @Override
        public String toString() {
            // For example VJ_INTEGER prints as "VJ_INTEGER[idx=4, sqlType=4, soqolCType=VC_INT,
            // soqolSqlType=VSQL_INT]".
            return name() + "[idx=" + typeIdx + ", sqlType=" + sqlType + ", soqolCType=" + soqolCType.name() + ", soqolSqlType=" + soqolSqlType.name() + "]";
        }

    }

    /**
     * indexByIdx needs nothing from init(); it is filled once SOQOLJdbcType initializes, which the
     * VJ_UNKHOWN default argument forces before getOrDefault reads the map. For example 12 returns
     * VJ_VARCHAR and 99 returns VJ_UNKHOWN.
     */
    public SOQOLJdbcType getVJTypeByIdx(int idx) {
        if (!wasInit)
            init();

        return getInstance().indexByIdx.getOrDefault(idx, SOQOLJdbcType.VJ_UNKHOWN);
    }

    /**
     * Takes a java.sql.Types code, e.g. Types.NVARCHAR (-9) returns VJ_NVARCHAR; codes absent from
     * the enum, such as Types.NULL, return VJ_UNKHOWN.
     */
    public SOQOLJdbcType getVJTypeBySqlType(int sqlType) {
        if (!wasInit)
            init();

        return getInstance().indexBySQLType.getOrDefault(sqlType, SOQOLJdbcType.VJ_UNKHOWN);
    }

    /**
     * For example 11 (VSQL_DATETIME) returns VJ_TIMESTAMP; 0, 28, 29 and 31 have no entry and
     * return VJ_UNKHOWN.
     */
    public SOQOLJdbcType getVJTypeByVSqlType(int vSqlType) {
        if (!wasInit)
            init();

        return getInstance().indexByVSQLType.getOrDefault(vSqlType, SOQOLJdbcType.VJ_UNKHOWN);
    }

    /**
     * For example 3 (VC_CHAR) returns VJ_VARCHAR; -9999, 8 and 14 all return VJ_UNKHOWN.
     */
    public SOQOLJdbcType getVJTypeByVCType(int vCType) {
        if (!wasInit)
            init();

        return getInstance().indexByVCType.getOrDefault(vCType, SOQOLJdbcType.VJ_UNKHOWN);
    }

    /**
     * Fills only the two maps that no constructor fills; it puts into this object's maps, while
     * the lookups read getInstance()'s maps.
     */
    private void init() {
        // Заполнение индекса по VSQL-типу
        indexByVSQLType.put(SOQOLSQLType.VSQL_INT.getTypeIdx(), SOQOLJdbcType.VJ_INTEGER);
        indexByVSQLType.put(SOQOLSQLType.VSQL_SMALLINT.getTypeIdx(), SOQOLJdbcType.VJ_SMALLINT);
        indexByVSQLType.put(SOQOLSQLType.VSQL_BIGINT.getTypeIdx(), SOQOLJdbcType.VJ_BIGINT);
        indexByVSQLType.put(SOQOLSQLType.VSQL_CHAR.getTypeIdx(), SOQOLJdbcType.VJ_CHAR);
        indexByVSQLType.put(SOQOLSQLType.VSQL_VARCHAR.getTypeIdx(), SOQOLJdbcType.VJ_VARCHAR);
        indexByVSQLType.put(SOQOLSQLType.VSQL_LONGVARCHAR.getTypeIdx(), SOQOLJdbcType.VJ_LONGVARCHAR);
        indexByVSQLType.put(SOQOLSQLType.VSQL_FLOAT.getTypeIdx(), SOQOLJdbcType.VJ_FLOAT);
        indexByVSQLType.put(SOQOLSQLType.VSQL_DOUBLE.getTypeIdx(), SOQOLJdbcType.VJ_DOUBLE);
        indexByVSQLType.put(SOQOLSQLType.VSQL_DECIMAL.getTypeIdx(), SOQOLJdbcType.VJ_DECIMAL);
        indexByVSQLType.put(SOQOLSQLType.VSQL_BOOLEAN.getTypeIdx(), SOQOLJdbcType.VJ_BOOLEAN);
        indexByVSQLType.put(SOQOLSQLType.VSQL_DATETIME.getTypeIdx(), SOQOLJdbcType.VJ_TIMESTAMP);
        indexByVSQLType.put(SOQOLSQLType.VSQL_DATE.getTypeIdx(), SOQOLJdbcType.VJ_DATE);
        indexByVSQLType.put(SOQOLSQLType.VSQL_TIME.getTypeIdx(), SOQOLJdbcType.VJ_TIME);
        // VSQL_INTERVAL has no Java class of its own but resolves to the timestamp JDBC type.
        indexByVSQLType.put(SOQOLSQLType.VSQL_INTERVAL.getTypeIdx(), SOQOLJdbcType.VJ_TIMESTAMP);
        indexByVSQLType.put(SOQOLSQLType.VSQL_BINARY.getTypeIdx(), SOQOLJdbcType.VJ_BINARY);
        indexByVSQLType.put(SOQOLSQLType.VSQL_VARBINARY.getTypeIdx(), SOQOLJdbcType.VJ_VARBINARY);
        indexByVSQLType.put(SOQOLSQLType.VSQL_LONGVARBINARY.getTypeIdx(), SOQOLJdbcType.VJ_LONGVARBINARY);
        indexByVSQLType.put(SOQOLSQLType.VSQL_BIT.getTypeIdx(), SOQOLJdbcType.VJ_BIT);
        indexByVSQLType.put(SOQOLSQLType.VSQL_UNICODE.getTypeIdx(), SOQOLJdbcType.VJ_NCHAR);
        indexByVSQLType.put(SOQOLSQLType.VSQL_UNICODE_VARCHAR.getTypeIdx(), SOQOLJdbcType.VJ_NVARCHAR);
        indexByVSQLType.put(SOQOLSQLType.VSQL_UNICODE_LONGVARCHAR.getTypeIdx(), SOQOLJdbcType.VJ_LONGNVARCHAR);
        indexByVSQLType.put(SOQOLSQLType.VSQL_CURSOR.getTypeIdx(), SOQOLJdbcType.VJ_REF_CURSOR);
        // VSQL_BINARY_INTEGER resolves to VJ_NUMERIC, which shares this target with VSQL_NUMERIC
        // below.
        indexByVSQLType.put(SOQOLSQLType.VSQL_BINARY_INTEGER.getTypeIdx(), SOQOLJdbcType.VJ_NUMERIC);
        indexByVSQLType.put(SOQOLSQLType.VSQL_TIMESTAMP.getTypeIdx(), SOQOLJdbcType.VJ_TIMESTAMP);
        indexByVSQLType.put(SOQOLSQLType.VSQL_BLOB.getTypeIdx(), SOQOLJdbcType.VJ_BLOB);
        indexByVSQLType.put(SOQOLSQLType.VSQL_CLOB.getTypeIdx(), SOQOLJdbcType.VJ_CLOB);
        indexByVSQLType.put(SOQOLSQLType.VSQL_ROWID.getTypeIdx(), SOQOLJdbcType.VJ_ROWID);
        indexByVSQLType.put(SOQOLSQLType.VSQL_NUMERIC.getTypeIdx(), SOQOLJdbcType.VJ_NUMERIC);

        // Заполнение индекса по VC-типу
        indexByVCType.put(SOQOLCType.VC_INT.getTypeIdx(), SOQOLJdbcType.VJ_INTEGER);
        indexByVCType.put(SOQOLCType.VC_INT64.getTypeIdx(), SOQOLJdbcType.VJ_BIGINT);
        // Several JDBC types use VC_CHAR (numeric, decimal, char, varchar, longvarchar, clob);
        // only VJ_VARCHAR is returned for it.
        indexByVCType.put(SOQOLCType.VC_CHAR.getTypeIdx(), SOQOLJdbcType.VJ_VARCHAR);
        indexByVCType.put(SOQOLCType.VC_CHAR16.getTypeIdx(), SOQOLJdbcType.VJ_NVARCHAR);
        indexByVCType.put(SOQOLCType.VC_CURSOR.getTypeIdx(), SOQOLJdbcType.VJ_REF_CURSOR);
        indexByVCType.put(SOQOLCType.VC_FLOAT.getTypeIdx(), SOQOLJdbcType.VJ_FLOAT);
        indexByVCType.put(SOQOLCType.VC_DOUBLE.getTypeIdx(), SOQOLJdbcType.VJ_DOUBLE);
        indexByVCType.put(SOQOLCType.VC_NATIVE.getTypeIdx(), SOQOLJdbcType.VJ_UNKHOWN);
        // VC_BINARY is shared by the binary, blob and rowid JDBC types; the lookup always gives
        // VJ_BINARY.
        indexByVCType.put(SOQOLCType.VC_BINARY.getTypeIdx(), SOQOLJdbcType.VJ_BINARY);
        indexByVCType.put(SOQOLCType.VC_DATE.getTypeIdx(), SOQOLJdbcType.VJ_DATE);
        indexByVCType.put(SOQOLCType.VC_TIME.getTypeIdx(), SOQOLJdbcType.VJ_TIME);
        indexByVCType.put(SOQOLCType.VC_TIMESTAMP.getTypeIdx(), SOQOLJdbcType.VJ_TIMESTAMP);
        indexByVCType.put(SOQOLCType.VC_NUMERIC.getTypeIdx(), SOQOLJdbcType.VJ_NUMERIC);

        // Set only after both maps are filled, so a lookup that sees true finds complete maps.
        wasInit = true;
    }

}
