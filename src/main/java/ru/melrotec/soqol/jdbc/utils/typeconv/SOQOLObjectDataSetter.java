/*
 * Writes a Java value into a SOQOLBindParam by picking a per-class setter object and calling it.
 * The static initializer builds one setter for every class in clazzIndex by deriving a nested
 * class name and loading it reflectively. A failure there stops class loading with an Error that
 * lists every setter that could not be built. The four-argument setData first converts the value
 * to the class mapped from the target SQL type, then dispatches as the others do. Lookup tries an
 * exact class match before falling back to any registered supertype, and a null value always
 * becomes setAsNull(0).
 */
package ru.melrotec.soqol.jdbc.utils.typeconv;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import ru.melrotec.soqol.jdbc.api.SOQOLBindParam;
import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_TYPE_CONVERSION;

public abstract class SOQOLObjectDataSetter extends SOQOLObjectDataUtils {
    /**
     * Keyed by the classes of clazzIndex and filled only in the static block below; after that it
     * is only read, by findSetter.
     */
    private static final Map<Class<?>, AbstractTypeSetter<?>> setterMap;

    static {
        setterMap = new HashMap<Class<?>, AbstractTypeSetter<?>>();

        if (SOQOLLogging.isLoggable(Level.INFO)) {
            SOQOLLogging.info("============================= Initializing Object Data Setter ... =============================");
        }
        List<String> errMessages = new ArrayList<String>();
        // Failures are collected rather than thrown at once, so one Error can report every missing
        // setter class together.
        for (Class<?> clazz : clazzIndex) {
            try {
                setterMap.put(clazz, createSetter(clazz));
            } catch (Exception e) {
                errMessages.add(e.getMessage());
            }
        }
        if (!errMessages.isEmpty()) {
            String errMessage = "";
            for (String msg : errMessages) {
                // Null or empty messages are skipped, so if every failure had no message the Error
                // below carries an empty text.
                if (msg != null && !msg.isEmpty()) {
                    errMessage += msg + ";\n";
                }
            }
            SOQOLLogging.severe("Can't find classes to create instances:\n" + errMessage);
            // Because this is already an Error it propagates from the static initializer
            // unchanged, and the class is left unusable for the rest of the JVM's life.
            throw new Error(errMessage);
        }
    }

    /**
     * Empty on purpose: calling it forces class initialization, so the static block and its setter
     * check run at a chosen moment instead of at the first bind.
     */
    public static void init() {
    }

    public static void setData(SOQOLBindParam dataHolder, Object data, int targetSqlType, int scaleOrLength) throws SQLException {
        // The setter is chosen by this SQL-type-derived class, not by the class the caller passed
        // in.
        Class<?> targetType = SOQOLConstants.getInstance().getVJTypeBySqlType(targetSqlType).getSOQOLSQLType().getClazz();

        if (data != null) {
            // Null skips conversion and goes straight to the null branch of the three-argument
            // setData.
            data = SOQOLObjectDataConverter.convertData(data, data.getClass(), targetType, scaleOrLength);
        }

        // The converted value must be an instance of targetType; otherwise the unchecked cast
        // fails inside the setter call and is reported as a type conversion error.
        setData(dataHolder, data, targetType);
    }

    public static void setData(SOQOLBindParam dataHolder, Object data) throws SQLException {
        // The runtime class drives dispatch, e.g. an Integer resolves to
        // Setter_From_java_lang_integer; null needs no class because it is bound as null.
        Class<?> srcType = data != null ? data.getClass() : null;
        setData(dataHolder, data, srcType);
    }

    public static <T> void setData(SOQOLBindParam dataHolder, Object data, Class<T> srcType) throws SQLException {
        if (data == null) {
            dataHolder.setAsNull(0);
        } else {
            // Null here means neither an exact nor an assignable registered class exists for
            // srcType.
            AbstractTypeSetter<?> setter = findSetter(srcType);
            if (setter != null) {
                try {
                    //noinspection unchecked
                    ((AbstractTypeSetter<T>) setter).setData(dataHolder, (T) data);
                } catch (Exception e) {
                    // Any exception from the setter, including a ClassCastException from the
                    // unchecked cast above, is reported as SOQOL_TYPE_CONVERSION with the source
                    // class name and "?" as the target.
                    SOQOLExceptionUtils.checkAndThrowException(
                            SOQOL_TYPE_CONVERSION,
                            SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                            null, null,
                            String.format("<%s> -> <%s> [%s]", srcType != null ? srcType.getName() : "null", "?", e.getMessage())
                    );
                }
            } else {
                // Reached for a class outside clazzIndex that extends none of its entries, e.g.
                // java.util.UUID.
                SOQOLExceptionUtils.checkAndThrowException(
                        SOQOL_TYPE_CONVERSION,
                        SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                        null, null,
                        String.format("<%s> -> <%s>", srcType != null ? srcType.getName() : "null", "?")
                );
            }
        }
    }

    private static AbstractTypeSetter<?> createSetter(Class<?> dstClazz) throws Exception {
        // Dots become underscores, "[" becomes "array_of_", and the result is lowercased because
        // the nested classes are named in lower case and Class.forName is case-sensitive:
        // java.lang.Integer gives Setter_From_java_lang_integer, and byte[] (named "[B") gives
        // "array_of_B", then Setter_From_array_of_b.
        String name = SOQOLObjectDataSetter.class.getName() + "$Setter_From_" + dstClazz.getName().replaceAll("\\.", "_").replaceAll("\\[", "array_of_").toLowerCase(Locale.ROOT);

        try {
            if (SOQOLLogging.isLoggable(Level.FINE)) {
                SOQOLLogging.fine("Creating instance of " + name);
            }
            // The nested class must be static and have a no-argument constructor, which each
            // setter below gets implicitly.
            return (AbstractTypeSetter<?>) Class.forName(name).newInstance();
        } catch (Exception e) {
            SOQOLLogging.severe("ERROR instance creation: " + e.getMessage());
            // Wrapping makes the message the cause's toString(), so the collected error names both
            // the exception type and the missing class.
            throw new Exception(e);
        }
    }

    private static AbstractTypeSetter<?> findSetter(Class<?> dstClazz) {
        // Exact lookup covers the registered classes themselves; the scan then handles subclasses,
        // e.g. a ByteArrayInputStream resolves to the InputStream setter. HashMap iteration order
        // is unspecified, so if a class matched more than one key the setter chosen would not be
        // fixed.
        AbstractTypeSetter<?> setter = setterMap.get(dstClazz);
        if (setter == null) {
            for (Map.Entry<Class<?>, AbstractTypeSetter<?>> entry : setterMap.entrySet()) {
                if (entry.getKey().isAssignableFrom(dstClazz)) {
                    return entry.getValue();
                }
            }
        }
        return setter;
    }

    /**
     * The second argument of setAsTimestamp is left null, as in the other temporal and stream
     * setters below.
     */
    protected static class Setter_From_java_sql_timestamp extends AbstractTypeSetter<Timestamp> {
        @Override
        public void setData(SOQOLBindParam dataHolder, Timestamp data) throws SQLException {
            dataHolder.setAsTimestamp(data, null);
        }
    }

    protected static class Setter_From_java_lang_string extends AbstractTypeSetter<String> {
        @Override
        public void setData(SOQOLBindParam dataHolder, String data) throws SQLException {
            dataHolder.setAsString(data);
        }
    }

    /**
     * The null checks in the boxed-number setters only matter when a setter is called directly,
     * since setData already binds null before dispatching.
     */
    protected static class Setter_From_java_lang_double extends AbstractTypeSetter<Double> {
        @Override
        public void setData(SOQOLBindParam dataHolder, Double data) throws SQLException {
            if (data != null) {
                dataHolder.setAsDouble(data);
            } else {
                dataHolder.setAsNull(0);
            }
        }
    }

    protected static class Setter_From_java_lang_float extends AbstractTypeSetter<Float> {
        @Override
        public void setData(SOQOLBindParam dataHolder, Float data) throws SQLException {
            if (data != null) {
                dataHolder.setAsFloat(data);
            } else {
                dataHolder.setAsNull(0);
            }
        }
    }

    /**
     * Its name matches the one createSetter derives for byte[].class, "[B".
     */
    protected static class Setter_From_array_of_b extends AbstractTypeSetter<byte[]> {
        @Override
        public void setData(SOQOLBindParam dataHolder, byte[] data) throws SQLException {
            dataHolder.setAsBytes(data);
        }
    }

    protected static class Setter_From_java_sql_time extends AbstractTypeSetter<Time> {
        @Override
        public void setData(SOQOLBindParam dataHolder, Time data) throws SQLException {
            dataHolder.setAsTime(data, null);
        }
    }

    protected static class Setter_From_java_lang_short extends AbstractTypeSetter<Short> {
        @Override
        public void setData(SOQOLBindParam dataHolder, Short data) throws SQLException {
            if (data != null) {
                dataHolder.setAsShort(data);
            } else {
                dataHolder.setAsNull(0);
            }
        }
    }

    protected static class Setter_From_java_math_bigdecimal extends AbstractTypeSetter<BigDecimal> {
        @Override
        public void setData(SOQOLBindParam dataHolder, BigDecimal data) throws SQLException {
            dataHolder.setAsBigDecimal(data);
        }
    }

    protected static class Setter_From_java_io_reader extends AbstractTypeSetter<Reader> {
        @Override
        public void setData(SOQOLBindParam dataHolder, Reader data) throws SQLException {
            dataHolder.setAsCharacterStream(data, null);
        }
    }

    protected static class Setter_From_java_lang_boolean extends AbstractTypeSetter<Boolean> {
        @Override
        public void setData(SOQOLBindParam dataHolder, Boolean data) throws SQLException {
            if (data != null) {
                dataHolder.setAsBoolean(data);
            } else {
                dataHolder.setAsNull(0);
            }
        }
    }

    protected static class Setter_From_java_lang_integer extends AbstractTypeSetter<Integer> {
        @Override
        public void setData(SOQOLBindParam dataHolder, Integer data) throws SQLException {
            if (data != null) {
                dataHolder.setAsInt(data);
            } else {
                dataHolder.setAsNull(0);
            }
        }
    }

    protected static class Setter_From_java_lang_long extends AbstractTypeSetter<Long> {
        @Override
        public void setData(SOQOLBindParam dataHolder, Long data) throws SQLException {
            if (data != null) {
                dataHolder.setAsLong(data);
            } else {
                dataHolder.setAsNull(0);
            }
        }
    }

    protected static class Setter_From_java_io_inputstream extends AbstractTypeSetter<InputStream> {
        @Override
        public void setData(SOQOLBindParam dataHolder, InputStream data) throws SQLException {
            dataHolder.setAsBinaryStream(data, null);
        }
    }

    protected static class Setter_From_java_sql_date extends AbstractTypeSetter<Date> {
        @Override
        public void setData(SOQOLBindParam dataHolder, Date data) throws SQLException {
            dataHolder.setAsDate(data, null);
        }
    }

    protected static class Setter_From_java_lang_byte extends AbstractTypeSetter<Byte> {
        @Override
        public void setData(SOQOLBindParam dataHolder, Byte data) throws SQLException {
            if (data != null) {
                dataHolder.setAsByte(data);
            } else {
                dataHolder.setAsNull(0);
            }
        }
    }

    protected static class Setter_From_java_sql_rowid extends AbstractTypeSetter<RowId> {
        @Override
        public void setData(SOQOLBindParam dataHolder, RowId data) throws SQLException {
            if (data != null) {
                dataHolder.setAsRowId(data);
            } else {
                dataHolder.setAsNull(0);
            }
        }
    }
}
