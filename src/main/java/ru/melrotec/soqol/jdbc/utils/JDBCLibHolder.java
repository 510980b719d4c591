package ru.melrotec.soqol.jdbc.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Level;

import ru.melrotec.soqol.jdbc.api.SOQOLBindParam;
import ru.melrotec.soqol.jdbc.api.SOQOLBindParams;
import ru.melrotec.soqol.jdbc.api.SOQOLColumnData;
import ru.melrotec.soqol.jdbc.api.SOQOLConnection;
import ru.melrotec.soqol.jdbc.api.SOQOLErrorHolder;
import ru.melrotec.soqol.jdbc.api.SOQOLHandleHolder;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.api.SOQOLResultSet;
import ru.melrotec.soqol.jdbc.api.SOQOLStatement;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;
import ru.melrotec.soqol.jdbc.utils.wrapper.JniJavaMethodsWrapper;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_JNI_LIB_NAME_ERROR;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_JNI_LIB_VERSION_ERROR;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_JNI_LOAD_ERROR;

/**
 * Class for loading and presenting the JDBC native library to use by java code.
 */
public class JDBCLibHolder implements SOQOLJDBCLib {
    /**
     * The library file base name.
     */
    private static final String JDBC_JNI_LIB_NAME = "soqol-jdbc-jni";

    /**
     * The path to a directory which stores the native library in the driver jar file.
     */
    private static final String JNI_JAR_LIB_PATH = "jni-lib";

    /**
     * The property name contains the path to the native library (file itself, not a directory).
     */
    private static final String JNI_JAR_LIB_PROP_NAME = "soqol.library.path";

    /**
     * Flag that specifies whether the native library is already loaded.
     */
    private static boolean bIsLoaded = false;

    /**
     * String to keep error messages while loading the native library.
     */
    private static String sMsg = "";

    /**
     * Object for synchronize native library loading.
     */
    private static final Object monitor = new Object();

    /**
     * Object responsible for manipulating native library, holds it.
     */
    private static SOQOLJDBCLib instance = null;

    /**
     * Wrapper of java methods called back from the JNI library.
     */
    private final JniJavaMethodsWrapper jniJavaMethodsWrapper;

    /**
     * The buffer size to use while transferring large object data, defined by JNI library.
     */
    private final int lobBufferSize;

    /**
     * This class can't be instantiated publicly.
     */
    private JDBCLibHolder() {
        // The library must already be loaded, because getLOBBufferSize is native. Only loadJDBCLib
        // constructs this, and only after a successful load.
        jniJavaMethodsWrapper = new JniJavaMethodsWrapper();
        lobBufferSize = getLOBBufferSize();
    }

    /**
     * Provides the loaded instance of the native library class
     *
     * @return Instance
     */
    public static SOQOLJDBCLib getInstance() {
        return instance;
    }

    /**
     * Performs a native library loading if the library was not loaded yet.
     *
     * @throws java.sql.SQLException If error occurs
     */
    public static void initialize() throws SQLException {
        // Fast path without locking. The instance is set after the first attempt, whether that
        // attempt succeeded or not.
        if (instance != null) {
            return;
        }
        synchronized (monitor) {
            // Checked again under the lock so that concurrent callers load at most once.
            if (!bIsLoaded) {
                if (SOQOLLogging.isLoggable(Level.INFO)) {
                    SOQOLLogging.info("============================= Loading jni lib ... =============================");
                }
                try {
                    bIsLoaded = loadJDBCLib();
                    if (bIsLoaded) {
                        sMsg = "";
                    } else {
                        SOQOLExceptionUtils.throwException(SOQOL_JNI_LOAD_ERROR, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_JNI_LOAD_ERROR), getMessage());
                    }
                } catch (final Throwable e) {
                    // Any Throwable from the try block, including the error raised just above and
                    // the -89997/-89998 errors of loadJDBCLib, is reported as -89999 with the
                    // collected messages.
                    SOQOLExceptionUtils.throwException(SOQOL_JNI_LOAD_ERROR, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_JNI_LOAD_ERROR), getMessage(),
                        "jni library is not loaded or corrupted or has wrong version.");
                } finally {
                    // After a failed attempt the instance becomes a stub whose methods are all the
                    // interface defaults, since an empty anonymous class compiles only when no
                    // method is abstract. bIsLoaded stays false, yet later calls return at the
                    // fast path, so loading is tried only once.
                    if (instance == null) {
                        instance = new SOQOLJDBCLib() {};
                    }
                }
            }
        }
    }

    /**
     * Loads the appropriate jdbc native library and initializes it. If error occurs, it throws the exception.
     *
     * @return `true` if the library was successfully loaded.
     * @throws java.sql.SQLException If error occurs
     */
    private static boolean loadJDBCLib() throws SQLException {
        boolean bIsLoaded = false;
        // Reset so that the final error lists only the attempts made by this call.
        sMsg = "";
        final String libVersion = extractLibVersion();
        // Sources are tried in order: the file named by the system property, the resource in the
        // jar, then the system library path. Each failure appends to sMsg, so the final error
        // lists all of them.
        if (libVersion != null && !libVersion.trim().isEmpty()) {
            //Attempt to load native library from system property JNI_JAR_LIB_PROP_NAME
            bIsLoaded = loadJDBCLibFromProp();
            if (!bIsLoaded) {
                // For example, version "1.2" gives "soqol-jdbc-jni-1.2".
                final String libName = JDBC_JNI_LIB_NAME + '-' + libVersion;
                //Attempt to load native library from resource of the jar with a driver
                bIsLoaded = loadJDBCLibFromJar(libName);
                if (!bIsLoaded) {
                    //Attempt to load native library from the system library path
                    bIsLoaded = loadJDBCLibFromPath(libName);
                }
            }
            if (bIsLoaded) {
                // Constructing this calls native getLOBBufferSize, so it must follow a successful
                // load.
                final JDBCLibHolder instance = new JDBCLibHolder();   // call native methods
                final String libActualVersion = instance.getDllVersion();
                //verify that version matches expected one
                if (!libVersion.equals(libActualVersion)) {
                    SOQOLExceptionUtils
                            .throwException(SOQOL_JNI_LIB_VERSION_ERROR, SOQOLExceptionUtils.ErrorMessage.ERR_LIBRARY_VERSION,
                                    String.format("version(expected:\"%s\" / actual:\"%s\")",
                                            libVersion, libActualVersion != null ? libActualVersion : ""), getMessage());
                }
                //verify library bounds of column types and sql types matches expected values
                final int libActualTypesVersion = instance.getDllTypesVersion();
                // Encodes the last index of both enums in one number: 42 and 17 give 42017. The
                // Java and native enum tables must end at the same indexes. The number is
                // unambiguous only while the index of VSQL_LAST stays below 1000.
                final int libTypesVersion = (SOQOLConstants.SOQOLCType.VC_LAST.getTypeIdx() * 1000
                        + SOQOLConstants.SOQOLSQLType.VSQL_LAST.getTypeIdx());
                if (libActualTypesVersion != libTypesVersion) {
                    SOQOLExceptionUtils
                            .throwException(SOQOL_JNI_LIB_VERSION_ERROR, SOQOLExceptionUtils.ErrorMessage.ERR_LIBRARY_VERSION,
                                    String.format("types version(expected:\"%d\" / actual:\"%d\")",
                                            libTypesVersion, libActualTypesVersion), getMessage());
                }
                //init wrapper implementation — used to call java methods in callback style from jni
                if (instance.init(instance.jniJavaMethodsWrapper) < 0) {
                    SOQOLExceptionUtils
                            .throwException(SOQOL_JNI_LIB_VERSION_ERROR, SOQOLExceptionUtils.ErrorMessage.ERR_LIBRARY_VERSION,
                                    "can't init jniJavaMethodsWrapper", getMessage());
                }
                //preserve native instance, all native calls are performed by it
                JDBCLibHolder.instance = instance;
            }
        } else {
            SOQOLExceptionUtils.throwException(SOQOL_JNI_LIB_NAME_ERROR, SOQOLExceptionUtils.ErrorMessage.ERR_READ_LIBRARY_NAME, getMessage());
        }
        return bIsLoaded;
    }

    /**
     * Loads the jdbc native library by its name from the system library path, called from "loadJDBCLib".
     *
     * @return Whether or not the library is loaded.
     */
    private static boolean loadJDBCLibFromPath(final String libraryName) {
        boolean bIsLoaded = false;
        //load by JVM lib locator
        try {
            // Searches java.library.path for the platform file name of libraryName.
            System.loadLibrary(libraryName);
            bIsLoaded = true;
            if (SOQOLLogging.isLoggable(Level.INFO)) {
                SOQOLLogging.info("loadJDBCLibFromPath: JNI-library \"" + libraryName + "\" loaded");
            }
        } catch (final Throwable e) {
            sMsg = SOQOLExceptionUtils.concatErrorMessage(sMsg, libraryName + " can not be loaded (" + e.getMessage() + ")");
            SOQOLLogging.severe(sMsg);
        }
        return bIsLoaded;
    }

    /**
     * Returns the error messages collected while loading the native library.
     *
     * @return Messages.
     */
    private static String getMessage() {
        return sMsg;
    }

    /**
     * Extracts the native library version from the driver parameters. If it is missing, an error message is collected.
     *
     * @return The library version.
     */
    private static String extractLibVersion() {
        final String libVersion = SOQOLDriverParams.getDriverLibVersion();
        if (libVersion == null || libVersion.trim().isEmpty()) {
            sMsg = SOQOLExceptionUtils
                    .concatErrorMessage(sMsg,
                            "Resource \"soqol-jdbc-driver.properties\" doesn't contain \"JNI_LIBRARY_VERSION\" key or the key has empty value");
        }
        return libVersion;
    }

    /**
     * Loaded from lib path specified in system property.
     *
     * @return Whether or not the library is loaded.
     */
    private static boolean loadJDBCLibFromProp() {
        boolean bIsLoaded = false;
        final String libName = System.getProperty(JNI_JAR_LIB_PROP_NAME);
        // The property names the library file itself. If it is absent or empty, only a note is
        // added to sMsg, and the later sources are still tried.
        if (libName != null && !libName.isEmpty()) {
            //try load:
            try {
                final File libFile = new File(libName);
                // A missing path or a directory is not loaded.
                if (libFile.exists() && libFile.isFile()) {
                    final String targetFilePath = libFile.getAbsolutePath();
                    System.load(targetFilePath);
                    bIsLoaded = true;
                    if (SOQOLLogging.isLoggable(Level.INFO)) {
                        SOQOLLogging.info("loadJDBCLibFromProp: JNI-library \"" + targetFilePath + "\" loaded");
                    }
                } else {
                    sMsg = SOQOLExceptionUtils.concatErrorMessage(sMsg, "Can't find file \"" + libName + "\"");
                }
            } catch (final Throwable e) {
                sMsg = SOQOLExceptionUtils.concatErrorMessage(sMsg, libName + " can not be loaded (" + e.getMessage() + ")");
                SOQOLLogging.severe(sMsg);
            }
        } else {
            sMsg = SOQOLExceptionUtils
                    .concatErrorMessage(sMsg, "Can not read property \"" + JNI_JAR_LIB_PROP_NAME + "\"");
        }
        return bIsLoaded;
    }

    /**
     * Loaded from jar file.
     *
     * @return Whether or not the library is loaded.
     */
    private static boolean loadJDBCLibFromJar(final String libraryName) {
        boolean bIsLoaded = false;
        final String libName = System.mapLibraryName(libraryName);
        //try to load native library data as a resource as inputstream:
        try {
            // Gives "jni-lib/<short OS name>/<mapped name>", where mapLibraryName adds the
            // platform prefix and suffix, for example "libsoqol-jdbc-jni-1.2.so" on Linux.
            final String jarLibPath = JNI_JAR_LIB_PATH + '/' + SOQOLUtils.getShortOSName() + '/' + libName;
            final InputStream inputStream = JDBCLibHolder.class.getClassLoader().getResourceAsStream(jarLibPath);
            if (inputStream != null) {
                // The whole library is read into memory so that it can be hashed and compared
                // before it is written.
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024 * 1024);
                int cnt;
                byte[] buf = new byte[1024 * 1024];

                // read returns -1 at the end of the stream, which ends the loop.
                while ((cnt = inputStream.read(buf)) > 0) {
                    byteArrayOutputStream.write(buf, 0, cnt);
                }
                inputStream.close();
                byteArrayOutputStream.close();
                buf = byteArrayOutputStream.toByteArray();
                // The content hash goes into the temp file name, so different library builds get
                // differently named files.
                final int libHash = Arrays.hashCode(buf);

                //use temp directory:
                final File tmpFile = File.createTempFile(String.format("%s.%x.", libName, libHash), ".jni");
                // The copy is removed when the JVM exits normally.
                tmpFile.deleteOnExit();
                final String targetFilePath = tmpFile.getAbsolutePath();

                //try load:
                writeLibraryIfDoesntExist(tmpFile, buf);
                // System.load requires an absolute path.
                System.load(targetFilePath);
                bIsLoaded = true;
                if (SOQOLLogging.isLoggable(Level.INFO)) {
                    SOQOLLogging.info("loadJDBCLibFromJar: JNI-library \"" + targetFilePath + "\" loaded");
                }
            } else {
                sMsg = SOQOLExceptionUtils.concatErrorMessage(sMsg, "Can't find resource \"" + jarLibPath + "\"");
            }
        } catch (final Throwable e) {
            sMsg = SOQOLExceptionUtils.concatErrorMessage(sMsg,
                    libraryName + " can not be loaded from jar (" + e.getMessage() + ")");
            SOQOLLogging.severe(sMsg);
        }
        return bIsLoaded;
    }

    /**
     * Writes the data which is read from resource into file.
     *
     * @param targetFile        File to create.
     * @param libraryReadBuffer Data to write.
     * @throws Exception If error occurs
     */
    private static void writeLibraryIfDoesntExist(final File targetFile, final byte[] libraryReadBuffer) throws Exception {
        // The file is rewritten if it is missing, differs in length or differs in content. Its
        // content is read only when the lengths already match. createTempFile always hands over a
        // new empty file, so the length check forces the write of any non-empty library.
        if (!targetFile.exists() || targetFile.length() != libraryReadBuffer.length
                || !Arrays.equals(Files.readAllBytes(targetFile.toPath()), libraryReadBuffer)) {
            // Replaces the whole file content.
            try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                outputStream.write(libraryReadBuffer);   //java heap limited
            }
        }
    }

    /**
     * Fetched from the native library once, in the constructor.
     */
    @Override
    public int getLobBufferSize() {
        return lobBufferSize;
    }

    /**
     * Provides an instance of jniJavaMethodsWrapper to jni library
     *
     * @param wrapper The object providing different methods called from JNI
     * @return Operation result code
     */
    private native int init(JniJavaMethodsWrapper wrapper);

    /**
     * Returns a native library version.
     *
     * @return Lib version.
     */
    private native String getDllVersion();

    /**
     * Returns a version of "enum"s used in native.
     *
     * @return Types version.
     */
    private native int getDllTypesVersion();

    @Override
    public native int openConnection(
            final byte[] connectUrl,
            final SOQOLHandleHolder handleHolder,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int closeConnection(
            final byte[] connectionHandle,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int closeConnectionAndFree(
            final SOQOLConnection connection,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int commitConnection(
            final byte[] connectionHandle,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int rollbackConnection(
            final byte[] connectionHandle,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int openStatement(
            final byte[] connectionHandle,
            final SOQOLHandleHolder handleHolder,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int closeStatement(
            final byte[] statementHandle,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int closeStatementAndFree(
            final SOQOLStatement statement,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int translateStatement(
            final byte[] statementHandle,
            final byte[] sql,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int fillStatementParamsMetaData(
            final byte[] statementHandle,
            final SOQOLBindParams bindParams,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int executeStatement(
            final byte[] statementHandle,
            final byte[] bindParamsHandle,
            final int paramsCount,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int executeStatementSql(
            final byte[] statementHandle,
            final byte[] sql,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int fillStatementParams(
            final byte[] statementHandle,
            final SOQOLBindParams bindParams,
            final int paramsCount,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int getStatementColumnCount(
            final byte[] statementHandle,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native long getStatementRowCount(
            final byte[] statementHandle,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int bindColumns(
            final byte[] statementHandle,
            final SOQOLResultSet resultSet,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int fetchRow(
            final byte[] statementHandle,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int fillColumnData(
            final byte[] statementHandle,
            final byte[] resultSetHandle,
            final SOQOLColumnData columnData,
            final int columnIdx,
            final int soqolCTypeIdx,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int fillParamData(
            final byte[] statementHandle,
            final byte[] bindParamsHandle,
            final SOQOLBindParam bindParam,
            final int paramIdx,
            final int soqolCTypeIdx,
            final SOQOLErrorHolder errorHolder);

    @Override
    public native int freeHandle(final byte[] handle);

    @Override
    public native int freeConnectionHandle(final byte[] connectionHandle);

    @Override
    public native int freeStatementHandle(final byte[] statementHandle);

    @Override
    public native String getSrvCharset(final byte[] connectionHandle);

    @Override
    public native int setConnCharset(final byte[] connectionHandle, final String charsetName);

    /**
     * Provides lob buffer size from native library at startup.
     *
     * @return Buffer size
     */
    private native int getLOBBufferSize();

    @Override
    public native long getSessionId(final byte[] connectionHandle);

}
