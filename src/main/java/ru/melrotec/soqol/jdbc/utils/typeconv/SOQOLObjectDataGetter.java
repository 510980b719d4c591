/*
 * Reads a column or parameter value as a requested Java type by picking a per-type getter object.
 * Class initialization builds one getter for each class in the inherited clazzIndex by loading a
 * nested class whose name is derived from that class, and it fails hard if any is missing. getData
 * finds a getter by exact class, or failing that by supertype; the two-type form then passes the
 * result to SOQOLObjectDataConverter. Each nested getter calls the holder's typed accessor and
 * turns a SQL NULL into a Java null.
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

import ru.melrotec.soqol.jdbc.api.SOQOLParamOrColumnData;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_TYPE_CONVERSION;

public abstract class SOQOLObjectDataGetter extends SOQOLObjectDataUtils {

    /**
     * Written only in the static block below and only read after it, keyed by the classes of
     * clazzIndex.
     */
    private static final Map<Class<?>, AbstractTypeGetter<?>> getterMap = new HashMap<>();

    static {

        // Guarded by isLoggable like the other log calls here; SOQOLLogging's isLoggable is false
        // while its logger is unset.
        if (SOQOLLogging.isLoggable(Level.INFO)) {
            SOQOLLogging.info("============================= Initializing Object Data Getter ... =============================");
        }

        // Create all getters (NOTE: We must find and instantiate all classes enumerated in the <b>clazzIndex</b>)
        List<String> errMessages = new ArrayList<>();
        // Every class is tried before failing, so one run reports each missing getter, not just
        // the first.
        for (Class<?> clazz : clazzIndex) {
            try {
                getterMap.put(clazz, createGetter(clazz));
            } catch (Exception ex) {
                errMessages.add(ex.getMessage());
            }
        }

        // Find and print errors
        if (!errMessages.isEmpty()) {
            String errMessage = "";
            for (String msg : errMessages) {
                // createGetter wraps each cause, so these messages carry the cause's class and
                // text; empty ones are skipped.
                if (msg != null && !msg.isEmpty()) {
                    errMessage += msg + ";\n";
                }
            }
            SOQOLLogging.severe("Can't find classes to create instances:\n" + errMessage);
            // Thrown from a static initializer, this Error makes the first access fail with it,
            // and later accesses fail with NoClassDefFoundError.
            throw new Error(errMessage);
        }
    }

    /**
     * Calling it forces the static block to run, so a missing getter shows up at this call rather
     * than at the first data read.
     */
    public static void init() {
        //NOTE: just an empty method to trigger the static initialization block
    }

    /**
     * Reads the value as srcType with the matching getter, then has SOQOLObjectDataConverter turn
     * it into dstType.
     */
    public static <TSrc, TDst> TDst getData(SOQOLParamOrColumnData dataHolder, Class<TSrc> srcType, Class<TDst> dstType) throws SQLException {
        return (TDst) SOQOLObjectDataConverter.convertData(getData(dataHolder, srcType), srcType, dstType, 0);
    }

    /**
     * A failing getter and an unknown dstType both go to checkAndThrowException with
     * SOQOL_TYPE_CONVERSION. The source type is not known here, so the detail shows "?" for it, as
     * in "<?> -> <java.lang.Integer> [reason]".
     */
    public static <T> T getData(SOQOLParamOrColumnData dataHolder, Class<T> dstType) throws SQLException {
        T dstObj;
        AbstractTypeGetter<?> getter = findGetter(dstType);
        if (getter != null) {
            try {
                dstObj = (T) getter.getData(dataHolder);
            } catch (Exception ex) {
                SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null, null
                        , String.format("<%s> -> <%s> [%s]", "?", dstType != null ? dstType.getName() : "null", ex.getMessage()));
                // The compiler needs dstObj assigned on this path, as it cannot see whether the
                // call above returns.
                dstObj = null;
            }
        } else {
            SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null, null
                    , String.format("<%s> -> <%s>", "?", dstType != null ? dstType.getName() : "null"));
            dstObj = null;
        }
        return dstObj;
    }

    /**
     * An exact key wins. Otherwise the first key that dstClazz can be assigned to is used, so a
     * ByteArrayInputStream request gets the InputStream getter. HashMap iteration order is not
     * fixed, so when several keys fit, which one is chosen is not defined.
     */
    private static AbstractTypeGetter<?> findGetter(Class<?> dstClazz) {
        AbstractTypeGetter<?> getter = getterMap.get(dstClazz);
        if (getter == null) {
            for (Map.Entry<Class<?>, AbstractTypeGetter<?>> entry : getterMap.entrySet()) {
                if (entry.getKey().isAssignableFrom(dstClazz)) {
                    getter = entry.getValue();
                    break;
                }
            }
        }
        return getter;
    }

    // Get instance
    private static AbstractTypeGetter<?> createGetter(Class<?> dstClazz) throws Exception {
        // Compose the nested getter class name from the destination class name
        String name = SOQOLObjectDataGetter.class.getName() + "$Getter_To_" + dstClazz.getName().replaceAll("\\.", "_").replaceAll("\\[", "array_of_").toLowerCase(Locale.ROOT);
        // Get class and create instance
        try {
            if (SOQOLLogging.isLoggable(Level.FINE)) {
                SOQOLLogging.fine("Creating instance of " + name);
            }
            // The name comes from the destination class: java.lang.Integer gives
            // $Getter_To_java_lang_integer, and byte[], whose getName is "[B", gives
            // $Getter_To_array_of_b. Lowercasing with Locale.ROOT keeps "I" from becoming a
            // dotless i under a Turkish default locale, which would miss the class.
            return (AbstractTypeGetter<?>) Class.forName(name).newInstance();
        } catch (Exception ex) {
            SOQOLLogging.severe("ERROR instance creation: " + ex.getMessage());
            // Wrapping makes getMessage return the cause's class and text, which the static block
            // collects.
            throw new Exception(ex);
        }

    }

    //================================ INNER_CLASSES (getters) ===================================
    // NOTE: You must create getters for all classes listed in <b>clazzIndex</b> to avoid throwing the exception in <b>createGetter</b> method

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_io_inputstream extends AbstractTypeGetter<InputStream> {
        /**
         * The stream is fetched before isNull is checked; for a SQL NULL the fetched stream is not
         * returned and null is.
         */
        @Override
        public InputStream getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            InputStream data = dataHolder.getAsBinaryStream();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_io_reader extends AbstractTypeGetter<Reader> {
        @Override
        public Reader getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            Reader data = dataHolder.getAsCharacterStream();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_array_of_b extends AbstractTypeGetter<byte[]> {
        @Override
        public byte[] getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            // Registered under the byte[] class, whose nested name createGetter derives as
            // Getter_To_array_of_b.
            byte[] data = dataHolder.getAsBytes();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_math_bigdecimal extends AbstractTypeGetter<BigDecimal> {
        @Override
        public BigDecimal getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            BigDecimal data = dataHolder.getAsBigDecimal();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_sql_rowid extends AbstractTypeGetter<RowId> {
        @Override
        public RowId getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            RowId data = dataHolder.getAsRowId();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_lang_boolean extends AbstractTypeGetter<Boolean> {
        @Override
        public Boolean getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            // The conditional mixes null with a primitive boolean, so its type is Boolean and the
            // null branch returns null without unboxing. A SQL NULL thus reads as null, not false.
            boolean data = dataHolder.getAsBoolean();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_lang_byte extends AbstractTypeGetter<Byte> {
        @Override
        public Byte getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            byte data = dataHolder.getAsByte();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_lang_short extends AbstractTypeGetter<Short> {
        @Override
        public Short getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            short data = dataHolder.getAsShort();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_lang_integer extends AbstractTypeGetter<Integer> {
        @Override
        public Integer getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            // A SQL NULL gives null here rather than whatever int getAsInt produced.
            int data = dataHolder.getAsInt();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_lang_long extends AbstractTypeGetter<Long> {
        @Override
        public Long getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            long data = dataHolder.getAsLong();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_lang_float extends AbstractTypeGetter<Float> {
        @Override
        public Float getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            float data = dataHolder.getAsFloat();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_lang_double extends AbstractTypeGetter<Double> {
        @Override
        public Double getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            double data = dataHolder.getAsDouble();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_lang_string extends AbstractTypeGetter<String> {
        @Override
        public String getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            // String follows the same read-then-check order, so isNull decides the result even
            // when getAsString returned text.
            String data = dataHolder.getAsString();
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_sql_date extends AbstractTypeGetter<Date> {
        @Override
        public Date getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            Date data = dataHolder.getAsDate(null);
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_sql_time extends AbstractTypeGetter<Time> {
        @Override
        public Time getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            Time data = dataHolder.getAsTime(null);
            return dataHolder.isNull() ? null : data;
        }
    }

    //-----------------------------------------------------------------------
    protected static class Getter_To_java_sql_timestamp extends AbstractTypeGetter<Timestamp> {
        @Override
        public Timestamp getData(SOQOLParamOrColumnData dataHolder) throws SQLException {
            // Date, Time and Timestamp are read with a null argument to their accessors, and the
            // result gives way to null when the holder is NULL.
            Timestamp data = dataHolder.getAsTimestamp(null);
            return dataHolder.isNull() ? null : data;
        }
    }

}
