/*
 * Converts a value of one Java type into another by dispatching to one nested converter class for
 * each ordered (source, target) pair of types. The static initializer walks clazzIndex twice and
 * builds each converter's class name from the two type names. It then instantiates that class
 * reflectively and stores it in converterMap, and initialization fails with an Error if any
 * converter cannot be created. convertData and convertTypedData look up the pair, return null for
 * null input, run the converter, and report a missing pair or any exception as the
 * SOQOL_TYPE_CONVERSION error. Unsupported pairs are still declared as empty DefaultDataConverter
 * subclasses, and init() lets callers force the table to be built early.
 */
package ru.melrotec.soqol.jdbc.utils.typeconv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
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

import ru.melrotec.soqol.jdbc.types.rowid.SOQOLRowIdFactory;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_TYPE_CONVERSION;

/**
 * Класс для конвертации данных значений одного типа в значения другого типа.
 * Для каждой пары поддерживаемых типов определён вложенный класс-конвертер;
 * если конвертация для пары типов невозможна, выбрасывается исключение.
 */
abstract public class SOQOLObjectDataConverter extends SOQOLObjectDataUtils {
    /** поддержка конвертации типов данных: <br/>
     * прежде чем выполнить конвертацию <br/>
     * происходит "поиск объекта преобразователя данных", и если он отсутствует, <br/>
     * конвертация не выполняется (выбрасывается исключение).
     */

    // (класс И его экземпляр) для преобразования (типа) данных
    private static final Map<Class<?>, Map<Class<?>, AbstractDataConverter<?, ?>>> converterMap = new HashMap<Class<?>, Map<Class<?>, AbstractDataConverter<?, ?>>>();

    /**
     * этот блок выполняется 1_ый: при первой загрузки класса в ClassLoader.
     * Цель: создаём (инициализируем) соответствие объектов:
     * <pre>
     *    Тип_данных_1 => Тип_данных_2 => Объект_конвертера.
     * </pre>
     * Если хотя бы один конвертер создать не удалось, выбрасывается Error.
     */
    static {
        // The isLoggable check keeps the banner string from reaching the logger when INFO is off;
        // createConverter uses the same guard for its FINE message.
        if (SOQOLLogging.isLoggable(Level.INFO))
            SOQOLLogging.info("============================= Initializing Object Data Converter ... =============================");

        // Failures are collected instead of thrown at once, so that a single Error at the end
        // names every converter class that could not be created, not just the first one.
        final List<String> errMessages = new ArrayList<String>();
        // Both loops walk the same clazzIndex, so every ordered pair, including a type paired with
        // itself, needs its own nested class below; with n types that is n×n classes, so 16 types
        // would need 256.
        for (final Class<?> srcClazz : clazzIndex) {
            final Map<Class<?>, AbstractDataConverter<?, ?>> map = new HashMap<Class<?>, AbstractDataConverter<?, ?>>();
            for (final Class<?> dstClazz : clazzIndex) {
                try {
                    // createConverter derives the class name from the two types; a pair whose
                    // class cannot be created leaves no entry in this inner map and adds a message
                    // instead.
                    map.put(dstClazz, createConverter(srcClazz, dstClazz));
                }
                catch (final Exception e) {
                    // Because createConverter wraps the cause with new Exception(e), this message
                    // is the cause's toString, for example the ClassNotFoundException class name
                    // followed by the converter class name that was looked for.
                    errMessages.add(e.getMessage());
                }
            }// for

            // The inner map is stored even when some of its pairs failed, but in that case the
            // Error below stops class initialization, so the partial table is never reached
            // through convertTypedData.
            converterMap.put(srcClazz, map);
        }// for

        // An Error thrown from a static initializer is propagated as is by the JVM rather than
        // wrapped in ExceptionInInitializerError; the class is then marked as failed, and later
        // uses of it throw NoClassDefFoundError.
        if (!errMessages.isEmpty()) {
            String errMessage = "";
            for (final String msg : errMessages) {
                // Null or empty messages are skipped, and each kept one is followed by ";" and a
                // newline, so two failures m1 and m2 give "m1;\nm2;\n".
                if (msg != null && !msg.isEmpty())
                    errMessage += msg + ";\n";
            }// for
            SOQOLLogging.severe("Can't find classes to create instances:\n" + errMessage);
            // The Error carries only the joined messages, without the "Can't find classes" prefix
            // that the log line adds.
            throw new Error(errMessage);
        }// if
    }// static

    /**
     * (void) - ничего не делает - только гарантирует;
     * явную инициализацию класса (выполнение его статического блока)
     * сразу после загрузки его в ClassLoader.
     */
    public static void init() {
    }// init

    /**
     * выполняем конвертацию данных (метод точки входа),
     * но, если проблемы возникли из-за неизвестного типа данных
     * (то, такое событие влечет выброс исключения).
     *
     * @param data     - данные
     * @param srcType  - класс, исходного типа данных
     * @param destType - класс, конечного типа данных
     * @param scale    - точность данных
     *
     * @return - <Object> - ссылка на данные указанного конечного типа
     *
     * @throws SQLException - ошибка при конвертации данных (работа конвертера)
     */
    public static Object convertData(final Object data, final Class<?> srcType, final Class<?> destType,
                                     final int scale) throws SQLException {
        // распределение по конкретному типу данных
        return convertTypedData(data, srcType, destType, scale);
    }// convertData

    //------------------------------------------------------------------------------------------------------------------

    /**
     * выполняем конвертацию данных.
     * Конвертер ищется по паре (исходный класс, конечный класс);
     * если он не найден или при конвертации произошла ошибка,
     * сообщается об ошибке -89796.
     * Если data = NULL, возвращается NULL.
     *
     * @param data     - исходные данные
     * @param srcType  - класс исходного типа данных
     * @param destType - класс конечного типа данных
     * @param scale    - масштаб данных
     *
     * @return TDst - объект с конвертированными данными
     *
     * @throws SQLException - конвертация невозможна или завершилась ошибкой
     */
    public static <TSrc, TDst> TDst convertTypedData(final Object data, final Class<TSrc> srcType,
                                                     final Class<TDst> destType,
                                                     final int scale) throws SQLException {
        // A null value returns null before any lookup, so null converts to null even for a type
        // pair that has no converter or for null class arguments.
        if (data != null) {    // (данные вообще есть)
            // Конвертируем данные: сначала находим что пытаться конвертировать; пытаемся вызываем процедуру
            final Map<Class<?>, AbstractDataConverter<?, ?>> map = converterMap.get(srcType);

            // HashMap lookup compares Class objects by equality, which for classes is identity, so
            // srcType and destType must be exactly the key classes; a subclass of a key class,
            // such as ByteArrayInputStream where the key is InputStream, finds nothing and falls
            // into the else branch.
            final AbstractDataConverter<?, ?> converter = (map != null) ? map.get(destType) : null;
            // A null converter means the pair is unknown to the table; pairs that are known but
            // unsupported still have a DefaultDataConverter instance here and fail inside the try
            // instead.
            if (converter != null) {
                try {
                    // The casts are unchecked and erased, so a value that is not really a TSrc is
                    // caught only by the cast in the concrete converter's bridge method; a String
                    // passed with srcType Integer raises ClassCastException, which the catch below
                    // turns into a conversion error.
                    return (TDst) ((AbstractDataConverter<TSrc, TDst>) converter).convertData((TSrc) data, srcType, destType, scale);
                }
                catch (final Exception e) {
                    // Every exception from the converter is reported with the detail "<source> ->
                    // <target> [message]". This includes NumberFormatException,
                    // IllegalArgumentException from the java.sql valueOf parsers and the
                    // SQLException from DefaultDataConverter, for example "<java.lang.String> ->
                    // <java.lang.Integer> [For input string: "abc"]".
                    SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null, null,
                                           String.format("<%s> -> <%s> [%s]",
                                                         (srcType != null ? srcType.getName() : "null"),
                                                         (destType != null ? destType.getName() : "null"),
                                                         e.getMessage()));
                }// try - catch
            }
            else
                SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null, null,
                                       String.format("<%s> -> <%s>",
                                                     (srcType != null ? srcType.getName() : "null"),
                                                     (destType != null ? destType.getName() : "null")));
            // Reached only when checkAndThrowException returns without throwing; the caller then
            // gets null for a non-null input.
            return null;
        }
        else
            return null;
    }// convertTypedData

    /**
     * создание экземпляра объекта (AbstractDataConverter <TSrc, TDst>).
     *
     * @param srcClazz  - $class (исходный)
     * @param destClazz - $class (конечный)
     *
     * @return - AbstractDataConverter - (ссылка на) экземпляр объекта
     *
     * @throws Exception - класс конвертера не найден или экземпляр не создан
     *
     */
    private static AbstractDataConverter<?, ?> createConverter(final Class<?> srcClazz,
                                                               final Class<?> destClazz) throws Exception {

        // The name is the binary name of a nested class. Dots become underscores, "[" becomes
        // "array_of_", and the result is lowercased in Locale.ROOT so it does not depend on the
        // default locale. For java.lang.Integer to byte[] (whose getName is "[B") this gives the
        // outer class name followed by "$Converter_java_lang_integer_To_array_of_b".
        final String name = SOQOLObjectDataConverter.class.getName() + "$Converter_" +
                            srcClazz.getName().replaceAll("\\.", "_").replaceAll("\\[", "array_of_").toLowerCase(Locale.ROOT) +
                            "_To_" +
                            destClazz.getName().replaceAll("\\.", "_").replaceAll("\\[", "array_of_").toLowerCase(Locale.ROOT);
        try {
            // The guard avoids building the message string when FINE logging is off.
            if (SOQOLLogging.isLoggable(Level.FINE))
                SOQOLLogging.fine("Creating instance of " + name);
            // Class.forName loads and initializes the nested class, and newInstance calls its
            // no-argument constructor; none of the nested classes declares a constructor, so each
            // has the implicit one. A class found under this name that does not extend
            // AbstractDataConverter fails at this cast with ClassCastException, which is handled
            // like a missing class.
            return (AbstractDataConverter<?, ?>) Class.forName(name).newInstance();
        }
        catch (final Exception e) {
            SOQOLLogging.severe("ERROR instance creation: " + e.getMessage());
            // The original exception becomes the cause, so the new Exception's message is the
            // cause's toString, which the static block collects for its Error.
            throw new Exception(e);
        }// try  - catch
    }// createConverter

    /**
     * базовый класс конвертера данных.
     */
    protected static abstract class AbstractDataConverter<TSrc, TDst> {
        /**
         * Through convertTypedData an implementation always receives a non-null value, and most
         * converters below also return null for a null value when called directly. None of the
         * converters in this class reads scale, and srcClazz and destClazz are read only by
         * DefaultDataConverter for its message.
         */
        public abstract TDst convertData(final TSrc data, final Class<TSrc> srcClazz, final Class<TDst> destClazz,
                                         final int scale) throws SQLException;
    }// AbstractDataConverter

    //------------------------------------------------------------------------------------------------------------------
    // тип данных DataConverter - конвертер данных определенного типа
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Default конвертер...
     * "поддержка" (объектов) конвертер должна быть формально определена,
     * это потому, что в статическом блоке инициализации
     * создаётся конвертер для каждой пары классов.
     * <p/>
     * Класс конвертера ищется по полному имени, построенному из имён обоих классов.
     */
    protected static class DefaultDataConverter<TSrc, TDst> extends AbstractDataConverter<TSrc, TDst> {
        /** конвертация данных не поддерживается:
         * сообщается об ошибке -89796.
         *
         * @param data     - исходные данные типа 'srcClazz'
         * @param srcType  - класс исходного типа данных
         * @param destType - класс конечного типа данных
         * @param scale    - масштаб данных
         *
         * @return - null
         *
         * @throws SQLException - конвертация невозможна
         */
        public TDst convertData(final TSrc data, final Class<TSrc> srcType, final Class<TDst> destType,
                                final int scale) throws SQLException {
            // Every unsupported pair shares this body through inheritance, and the detail names
            // both classes, e.g. "<java.lang.Integer> -> <java.sql.Date>". When called from
            // convertTypedData, whatever this throws is caught there and reported once more, with
            // this message in brackets.
            SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null, null,
                                   String.format("<%s> -> <%s>",
                                                 (srcType != null ? srcType.getName() : "null"),
                                                 (destType != null ? destType.getName() : "null")));
            // Reached only when checkAndThrowException returns without throwing, in which case the
            // caller gets null.
            return null;
        }// convertData
    }// DefaultDataConverter

    //------------------------------------------------------------------------------------------------------------------
    // Объекты-Конвертеры - КЛАССЫ (СВОДНАЯ таблица)
    //------------------------------------------------------------------------------------------------------------------
    //
    // java.lang.Integer
    protected static class Converter_java_lang_integer_To_java_lang_integer
            extends AbstractDataConverter<Integer, Integer> {
        @Override
        public Integer convertData(final Integer data, final Class<Integer> srcType, final Class<Integer> destType,
                                   final int scale) throws SQLException {
            // Identity pairs return the given object itself, not a copy; the static block needs
            // them because it also pairs each type with itself.
            return data;
        }
    }
    /**
     * Like every empty DefaultDataConverter subclass below, this class exists so the static block
     * can instantiate a converter for the pair; calling it reports the conversion error.
     */
    protected static class Converter_java_lang_integer_To_java_io_inputstream
            extends DefaultDataConverter<Integer, InputStream> {
    }
    protected static class Converter_java_lang_integer_To_java_sql_date
            extends DefaultDataConverter<Integer, Date> {
    }
    protected static class Converter_java_lang_integer_To_java_math_bigdecimal
            extends AbstractDataConverter<Integer, BigDecimal> {
        @Override
        public BigDecimal convertData(final Integer data, final Class<Integer> srcType,
                                      final Class<BigDecimal> destType, final int scale) throws SQLException {
            // new BigDecimal(int) gives scale 0, so 42 becomes 42 and not 42.0.
            return (data != null) ? new BigDecimal(data) : null;
        }
    }
    protected static class Converter_java_lang_integer_To_java_lang_short
            extends AbstractDataConverter<Integer, Short> {
        @Override
        public Short convertData(final Integer data, final Class<Integer> srcType, final Class<Short> destType,
                                 final int scale) throws SQLException {
            // shortValue keeps the low 16 bits, so out-of-range values wrap without error: 70000
            // gives 4464 (70000 − 65536).
            return (data != null) ? data.shortValue() : null;
        }
    }
    protected static class Converter_java_lang_integer_To_java_lang_long
            extends AbstractDataConverter<Integer, Long> {
        @Override
        public Long convertData(final Integer data, final Class<Integer> srcType, final Class<Long> destType,
                                final int scale) throws SQLException {
            // Widening to long is exact for every int.
            return (data != null) ? data.longValue() : null;
        }
    }
    protected static class Converter_java_lang_integer_To_java_sql_timestamp
            extends DefaultDataConverter<Integer, Timestamp> {
    }
    protected static class Converter_java_lang_integer_To_java_sql_time
            extends DefaultDataConverter<Integer, Time> {
    }
    protected static class Converter_java_lang_integer_To_java_lang_string
            extends AbstractDataConverter<Integer, String> {
        @Override
        public String convertData(final Integer data, final Class<Integer> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {
            // Concatenation gives the plain decimal form with a leading minus for negatives, so -7
            // gives "-7".
            return (data != null) ? ("" + data) : null;
        }
    }
    protected static class Converter_java_lang_integer_To_java_lang_boolean
            extends AbstractDataConverter<Integer, Boolean> {
        @Override
        public Boolean convertData(final Integer data, final Class<Integer> srcType, final Class<Boolean> destType,
                                   final int scale) throws SQLException {
            // Any non-zero value is true, including negatives: -1 gives true and only 0 gives
            // false.
            return (data != null) ? (data != 0) : null;
        }
    }
    protected static class Converter_java_lang_integer_To_java_lang_float
            extends AbstractDataConverter<Integer, Float> {
        @Override
        public Float convertData(final Integer data, final Class<Integer> srcType, final Class<Float> destType,
                                 final int scale) throws SQLException {
            // A float has a 24-bit significand, so large ints round: 16777217 gives 16777216.0.
            return (data != null) ? data.floatValue() : null;
        }
    }
    protected static class Converter_java_lang_integer_To_java_io_reader
            extends DefaultDataConverter<Integer, Reader> {
    }
    protected static class Converter_java_lang_integer_To_java_lang_double
            extends AbstractDataConverter<Integer, Double> {
        @Override
        public Double convertData(final Integer data, final Class<Integer> srcType, final Class<Double> destType,
                                  final int scale) throws SQLException {
            // Every int is exactly representable as a double, so this conversion never rounds.
            return (data != null) ? data.doubleValue() : null;
        }
    }

    protected static class Converter_java_lang_integer_To_array_of_b
            extends DefaultDataConverter<Integer, byte[]> {
    }
    protected static class Converter_java_lang_integer_To_java_lang_byte
            extends AbstractDataConverter<Integer, Byte> {
        @Override
        public Byte convertData(final Integer data, final Class<Integer> srcType, final Class<Byte> destType,
                                final int scale) throws SQLException {
            // byteValue keeps the low 8 bits: 300 gives 44 and 200 gives -56.
            return (data != null) ? data.byteValue() : null;
        }
    }
    /**
     * No numeric source builds a RowId; only String, byte[] and RowId sources have working RowId
     * converters.
     */
    protected static class Converter_java_lang_integer_To_java_sql_rowid
            extends DefaultDataConverter<Integer, RowId> {
    }
    ;

    // java.io.InputStream
    protected static class Converter_java_io_inputstream_To_java_lang_integer
            extends DefaultDataConverter<InputStream, Integer> {
    }
    protected static class Converter_java_io_inputstream_To_java_io_inputstream
            extends AbstractDataConverter<InputStream, InputStream> {
        @Override
        public InputStream convertData(final InputStream data, final Class<InputStream> srcType,
                                       final Class<InputStream> destType, final int scale) throws SQLException {
            // The same stream object is returned, so reading the result also advances the caller's
            // original stream.
            return data;
        }
    }
    protected static class Converter_java_io_inputstream_To_java_sql_date
            extends DefaultDataConverter<InputStream, Date> {
    }
    protected static class Converter_java_io_inputstream_To_java_math_bigdecimal
            extends DefaultDataConverter<InputStream, BigDecimal> {
    }
    protected static class Converter_java_io_inputstream_To_java_lang_short
            extends DefaultDataConverter<InputStream, Short> {
    }
    protected static class Converter_java_io_inputstream_To_java_lang_long
            extends DefaultDataConverter<InputStream, Long> {
    }
    protected static class Converter_java_io_inputstream_To_java_sql_timestamp
            extends DefaultDataConverter<InputStream, Timestamp> {
    }
    protected static class Converter_java_io_inputstream_To_java_sql_time
            extends DefaultDataConverter<InputStream, Time> {
    }
    /**
     * Reading a stream as text is not supported; among InputStream sources, only the identity pair
     * and the byte[] pair below do any work.
     */
    protected static class Converter_java_io_inputstream_To_java_lang_string
            extends DefaultDataConverter<InputStream, String> {
    }
    protected static class Converter_java_io_inputstream_To_java_lang_boolean
            extends DefaultDataConverter<InputStream, Boolean> {
    }
    protected static class Converter_java_io_inputstream_To_java_lang_float
            extends DefaultDataConverter<InputStream, Float> {
    }
    protected static class Converter_java_io_inputstream_To_java_io_reader
            extends DefaultDataConverter<InputStream, Reader> {
    }
    protected static class Converter_java_io_inputstream_To_java_lang_double
            extends DefaultDataConverter<InputStream, Double> {
    }

    protected static class Converter_java_io_inputstream_To_array_of_b
            extends AbstractDataConverter<InputStream, byte[]> {
        @Override
        public byte[] convertData(final InputStream data, final Class<InputStream> srcType,
                                  final Class<byte[]> destType, final int scale) throws SQLException {
            // Returns all remaining content of the stream as one array.
            return (data != null) ? getBytes(data) : null;
        }

        /**
         * Reads to the end of the stream in chunks and then closes it, so the caller cannot read
         * the stream again. An IOException is wrapped in SQLException and the bytes read so far
         * are discarded.
         */
        private byte[] getBytes(final InputStream inputStream) throws SQLException {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Each call allocates this 1,000,000-byte buffer; one read fills at most that much, so
            // a 2,500,000-byte stream takes at least three reads before read returns -1.
            byte buf[] = new byte[1000000];
            int cnt = 0;

            try {
                // read returns -1 at end of stream and returns 0 only for a zero-length buffer,
                // which this one is not, so the loop ends at end of stream.
                while ((cnt = inputStream.read(buf)) > 0) {
                    byteArrayOutputStream.write(buf, 0, cnt);
                }
                inputStream.close();
                // Closing a ByteArrayOutputStream has no effect, and toByteArray still works after
                // it.
                byteArrayOutputStream.close();
            }
            catch (final IOException e) {
                throw new SQLException(e);
            }

            // toByteArray returns a new array sized to the bytes written, so 500 bytes give a
            // 500-element array rather than one of the buffer's size.
            return byteArrayOutputStream.toByteArray();
        }
    }
    protected static class Converter_java_io_inputstream_To_java_lang_byte
            extends DefaultDataConverter<InputStream, Byte> {
    }
    protected static class Converter_java_io_inputstream_To_java_sql_rowid
            extends DefaultDataConverter<InputStream, RowId> {
    }

    // java.sql.Date
    protected static class Converter_java_sql_date_To_java_lang_integer
            extends DefaultDataConverter<Date, Integer> {
    }
    protected static class Converter_java_sql_date_To_java_io_inputstream
            extends DefaultDataConverter<Date, InputStream> {
    }
    protected static class Converter_java_sql_date_To_java_sql_date
            extends AbstractDataConverter<Date, Date> {
        @Override
        public Date convertData(final Date data, final Class<Date> srcType, final Class<Date> destType,
                                final int scale) throws SQLException {
            // java.sql.Date is mutable and the same instance is returned, so a change made through
            // either reference is seen through both.
            return data;
        }
    }
    protected static class Converter_java_sql_date_To_java_math_bigdecimal
            extends DefaultDataConverter<Date, BigDecimal> {
    }
    protected static class Converter_java_sql_date_To_java_lang_short
            extends DefaultDataConverter<Date, Short> {
    }
    protected static class Converter_java_sql_date_To_java_lang_long
            extends DefaultDataConverter<Date, Long> {
    }

    // конвертация в         java.sql.Timestamp
    protected static class Converter_java_sql_date_To_java_sql_timestamp
            extends AbstractDataConverter<Date, Timestamp> {
        @Override
        public Timestamp convertData(final Date data, final Class<Date> srcType, final Class<Timestamp> destType,
                                     final int scale) throws SQLException {
            if (data != null) {
                // The value is printed as yyyy-MM-dd HH:mm:ss.nnnnnnnnn in the default time zone
                // and parsed back. "%1tF" has no "$", so its 1 is a minimum width that the
                // ten-character date always exceeds, while "%1$tT" and "%1$tN" reuse the first
                // argument.
                final Timestamp timestamp = Timestamp.valueOf(String.format("%1tF %1$tT.%1$tN", data));
                if (timestamp != null) {
                    // setNanos(0) clears the fraction, so a Date whose milliseconds fall 250 ms
                    // past a second yields a Timestamp with nanos 0.
                    timestamp.setNanos(0);
                    return timestamp;
                }//if
            }//if
            // Reached for a null value.
            return null;
        }//convertData
    }//java_sql_date_To_java_sql_timestamp


    // конвертация в         java.sql.Time
    protected static class Converter_java_sql_date_To_java_sql_time
            extends AbstractDataConverter<java.sql.Date, Time> {
        @Override
        public Time convertData(final Date data, final Class<Date> srcType, final Class<Time> destType,
                                final int scale) throws SQLException {

            // Only the time-of-day fields of the Date's milliseconds, in the default time zone,
            // are kept, and Time.valueOf places them on the epoch day; a Date that holds local
            // midnight gives 00:00:00.
            if (data != null)
                return Time.valueOf(String.format("%1tT", data));
            return null;
        }

    }//java_sql_date_To_java_sql_time

    // конвертация в         java.lang.String
    protected static class Converter_java_sql_date_To_java_lang_string
            extends AbstractDataConverter<java.sql.Date, String> {
        @Override
        public String convertData(final Date data, final Class<Date> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {

            // Produces yyyy-MM-dd in the default time zone, which is the form Date.valueOf parses,
            // so the String-to-Date converter turns this result back into the same day.
            return (data != null) ? String.format("%1tF", data) : null;
        }//convertData
    }//java_sql_date_To_java_lang_string

    /**
     * A Date has no boolean, numeric, stream or RowId form here; this and the other empty
     * subclasses in the Date group report the conversion error.
     */
    protected static class Converter_java_sql_date_To_java_lang_boolean
            extends DefaultDataConverter<Date, Boolean> {
    }
    protected static class Converter_java_sql_date_To_java_lang_float
            extends DefaultDataConverter<Date, Float> {
    }
    protected static class Converter_java_sql_date_To_java_io_reader
            extends DefaultDataConverter<Date, Reader> {
    }
    protected static class Converter_java_sql_date_To_java_lang_double
            extends DefaultDataConverter<Date, Double> {
    }
    protected static class Converter_java_sql_date_To_array_of_b
            extends DefaultDataConverter<Date, byte[]> {
    }
    protected static class Converter_java_sql_date_To_java_lang_byte
            extends DefaultDataConverter<Date, Byte> {
    }
    protected static class Converter_java_sql_date_To_java_sql_rowid
            extends DefaultDataConverter<Date, RowId> {
    }
    ;

    // java.math.BigDecimal
    protected static class Converter_java_math_bigdecimal_To_java_lang_integer
            extends AbstractDataConverter<BigDecimal, Integer> {
        @Override
        public Integer convertData(final BigDecimal data, final Class<BigDecimal> srcType,
                                   final Class<Integer> destType, final int scale) throws SQLException {
            // intValue drops the fraction toward zero and keeps the low 32 bits of larger values:
            // 3.99 gives 3, -3.99 gives -3, and 4294967297 gives 1.
            return (data != null) ? data.intValue() : null;
        }
    }

    protected static class Converter_java_math_bigdecimal_To_java_io_inputstream
            extends DefaultDataConverter<BigDecimal, InputStream> {
    }
    protected static class Converter_java_math_bigdecimal_To_java_sql_date
            extends DefaultDataConverter<BigDecimal, Date> {
    }

    protected static class Converter_java_math_bigdecimal_To_java_math_bigdecimal
            extends AbstractDataConverter<BigDecimal, BigDecimal> {
        @Override
        public BigDecimal convertData(final BigDecimal data, final Class<BigDecimal> srcType,
                                      final Class<BigDecimal> destType, final int scale) throws SQLException {
            // Returns the same immutable instance with its scale unchanged, so 1.50 stays 1.50
            // rather than becoming 1.5.
            return (data != null) ? data : null;
        }
    }
    protected static class Converter_java_math_bigdecimal_To_java_lang_short
            extends AbstractDataConverter<BigDecimal, Short> {
        @Override
        public Short convertData(final BigDecimal data, final Class<BigDecimal> srcType, final Class<Short> destType,
                                 final int scale) throws SQLException {
            // shortValue narrows through intValue: 70000.5 gives 70000, and keeping the low 16
            // bits then gives 4464.
            return (data != null) ? data.shortValue() : null;
        }
    }
    protected static class Converter_java_math_bigdecimal_To_java_lang_long
            extends AbstractDataConverter<BigDecimal, Long> {
        @Override
        public Long convertData(final BigDecimal data, final Class<BigDecimal> srcType, final Class<Long> destType,
                                final int scale) throws SQLException {
            // The fraction is dropped and the low 64 bits are kept, with no error on overflow.
            return (data != null) ? data.longValue() : null;
        }
    }
    protected static class Converter_java_math_bigdecimal_To_java_sql_timestamp
            extends DefaultDataConverter<BigDecimal, Timestamp> {
    }
    protected static class Converter_java_math_bigdecimal_To_java_sql_time
            extends DefaultDataConverter<BigDecimal, Time> {
    }

    protected static class Converter_java_math_bigdecimal_To_java_lang_string
            extends AbstractDataConverter<BigDecimal, String> {
        @Override
        public String convertData(final BigDecimal data, final Class<BigDecimal> srcType,
                                  final Class<String> destType, final int scale) throws SQLException {
            // toEngineeringString keeps any exponent a multiple of three: unscaled 12 with scale
            // -4 (1.2E+5) gives "120E+3", while a value such as 123.45 prints as "123.45".
            return (data != null) ? data.toEngineeringString() : null;
        }
    }

    protected static class Converter_java_math_bigdecimal_To_java_lang_boolean
            extends AbstractDataConverter<BigDecimal, Boolean> {
        @Override
        public Boolean convertData(final BigDecimal data, final Class<BigDecimal> srcType,
                                   final Class<Boolean> destType, final int scale) throws SQLException {
            // compareTo ignores the scale, so a zero of any scale, such as 0.00, gives false.
            return (data != null) ? data.compareTo(BIG_DECIMAL_ZERO) != 0 : null;
        }
    }
    protected static class Converter_java_math_bigdecimal_To_java_lang_float
            extends AbstractDataConverter<BigDecimal, Float> {
        @Override
        public Float convertData(final BigDecimal data, final Class<BigDecimal> srcType, final Class<Float> destType,
                                 final int scale) throws SQLException {
            // Rounds to the nearest float; values beyond the float range become infinity, so 1E+39
            // gives Infinity.
            return (data != null) ? data.floatValue() : null;
        }
    }
    protected static class Converter_java_math_bigdecimal_To_java_io_reader
            extends DefaultDataConverter<BigDecimal, Reader> {
    }
    protected static class Converter_java_math_bigdecimal_To_java_lang_double
            extends AbstractDataConverter<BigDecimal, Double> {
        @Override
        public Double convertData(final BigDecimal data, final Class<BigDecimal> srcType,
                                  final Class<Double> destType, final int scale) throws SQLException {
            // Rounds to the nearest double, so 0.1 gives the double closest to 0.1 and 1E+400
            // gives Infinity.
            return (data != null) ? data.doubleValue() : null;
        }
    }
    protected static class Converter_java_math_bigdecimal_To_array_of_b
            extends DefaultDataConverter<BigDecimal, byte[]> {
    }
    protected static class Converter_java_math_bigdecimal_To_java_lang_byte
            extends AbstractDataConverter<BigDecimal, Byte> {
        @Override
        public Byte convertData(final BigDecimal data, final Class<BigDecimal> srcType, final Class<Byte> destType,
                                final int scale) throws SQLException {
            // byteValue narrows through intValue, so 300 gives 44 and 3.7 gives 3.
            return (data != null) ? data.byteValue() : null;
        }
    }

    protected static class Converter_java_math_bigdecimal_To_java_sql_rowid
            extends DefaultDataConverter<BigDecimal, RowId> {
    }


    protected static class Converter_java_lang_short_To_java_lang_integer
            extends AbstractDataConverter<Short, Integer> {
        @Override
        public Integer convertData(final Short data, final Class<Short> srcType, final Class<Integer> destType,
                                   final int scale) throws SQLException {
            // Widening keeps the sign, so -5 stays -5.
            return (data != null) ? data.intValue() : null;
        }
    }
    protected static class Converter_java_lang_short_To_java_io_inputstream
            extends DefaultDataConverter<Short, InputStream> {
    }
    protected static class Converter_java_lang_short_To_java_sql_date
            extends DefaultDataConverter<Short, Date> {
    }
    protected static class Converter_java_lang_short_To_java_math_bigdecimal
            extends AbstractDataConverter<Short, BigDecimal> {
        @Override
        public BigDecimal convertData(final Short data, final Class<Short> srcType, final Class<BigDecimal> destType,
                                      final int scale) throws SQLException {
            // The short is widened to int for the BigDecimal(int) constructor, which gives scale
            // 0.
            return (data != null) ? new BigDecimal(data) : null;
        }
    }
    protected static class Converter_java_lang_short_To_java_lang_short
            extends AbstractDataConverter<Short, Short> {
        @Override
        public Short convertData(final Short data, final Class<Short> srcType, final Class<Short> destType,
                                 final int scale) throws SQLException {
            return data;
        }
    }
    protected static class Converter_java_lang_short_To_java_lang_long
            extends AbstractDataConverter<Short, Long> {
        @Override
        public Long convertData(final Short data, final Class<Short> srcType, final Class<Long> destType,
                                final int scale) throws SQLException {
            return (data != null) ? data.longValue() : null;
        }
    }
    protected static class Converter_java_lang_short_To_java_sql_timestamp
            extends DefaultDataConverter<Short, Timestamp> {
    }
    protected static class Converter_java_lang_short_To_java_sql_time
            extends DefaultDataConverter<Short, Time> {
    }
    protected static class Converter_java_lang_short_To_java_lang_string
            extends AbstractDataConverter<Short, String> {
        @Override
        public String convertData(final Short data, final Class<Short> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {
            // Concatenation gives the decimal form, e.g. "-5".
            return (data != null) ? ("" + data) : null;
        }
    }
    protected static class Converter_java_lang_short_To_java_lang_boolean
            extends AbstractDataConverter<Short, Boolean> {
        @Override
        public Boolean convertData(final Short data, final Class<Short> srcType, final Class<Boolean> destType,
                                   final int scale) throws SQLException {
            // Any non-zero value, negative included, is true.
            return (data != null) ? (data != 0) : null;
        }
    }
    protected static class Converter_java_lang_short_To_java_lang_float
            extends AbstractDataConverter<Short, Float> {
        @Override
        public Float convertData(final Short data, final Class<Short> srcType, final Class<Float> destType,
                                 final int scale) throws SQLException {
            // Every short fits exactly in a float, so no rounding occurs.
            return (data != null) ? data.floatValue() : null;
        }
    }
    protected static class Converter_java_lang_short_To_java_io_reader
            extends DefaultDataConverter<Short, Reader> {
    }
    protected static class Converter_java_lang_short_To_java_lang_double
            extends AbstractDataConverter<Short, Double> {
        @Override
        public Double convertData(final Short data, final Class<Short> srcType, final Class<Double> destType,
                                  final int scale) throws SQLException {
            return (data != null) ? data.doubleValue() : null;
        }
    }
    /**
     * byte[] results come only from InputStream, byte[] and RowId sources; every number source,
     * this one included, reports the conversion error for byte[].
     */
    protected static class Converter_java_lang_short_To_array_of_b
            extends DefaultDataConverter<Short, byte[]> {
    }
    protected static class Converter_java_lang_short_To_java_lang_byte
            extends AbstractDataConverter<Short, Byte> {
        @Override
        public Byte convertData(final Short data, final Class<Short> srcType, final Class<Byte> destType,
                                final int scale) throws SQLException {
            // byteValue keeps the low 8 bits: 200 gives -56.
            return (data != null) ? data.byteValue() : null;
        }
    }
    protected static class Converter_java_lang_short_To_java_sql_rowid
            extends DefaultDataConverter<Short, RowId> {
    }

    protected static class Converter_java_lang_long_To_java_lang_integer
            extends AbstractDataConverter<Long, Integer> {
        @Override
        public Integer convertData(final Long data, final Class<Long> srcType, final Class<Integer> destType,
                                   final int scale) throws SQLException {
            // intValue keeps the low 32 bits: 4294967297 gives 1 and 2147483648 gives -2147483648.
            return (data != null) ? data.intValue() : null;
        }
    }
    protected static class Converter_java_lang_long_To_java_io_inputstream
            extends DefaultDataConverter<Long, InputStream> {
    }
    protected static class Converter_java_lang_long_To_java_sql_date
            extends DefaultDataConverter<Long, Date> {
    }
    protected static class Converter_java_lang_long_To_java_math_bigdecimal
            extends AbstractDataConverter<Long, BigDecimal> {
        @Override
        public BigDecimal convertData(final Long data, final Class<Long> srcType, final Class<BigDecimal> destType,
                                      final int scale) throws SQLException {
            // new BigDecimal(long) is exact, with scale 0.
            return (data != null) ? new BigDecimal(data) : null;
        }
    }
    protected static class Converter_java_lang_long_To_java_lang_short
            extends AbstractDataConverter<Long, Short> {
        @Override
        public Short convertData(final Long data, final Class<Long> srcType, final Class<Short> destType,
                                 final int scale) throws SQLException {
            // shortValue keeps the low 16 bits: 65537 gives 1.
            return (data != null) ? data.shortValue() : null;
        }
    }
    protected static class Converter_java_lang_long_To_java_lang_long
            extends AbstractDataConverter<Long, Long> {
        @Override
        public Long convertData(final Long data, final Class<Long> srcType, final Class<Long> destType,
                                final int scale) throws SQLException {
            return data;
        }
    }
    protected static class Converter_java_lang_long_To_java_sql_timestamp
            extends DefaultDataConverter<Long, Timestamp> {
    }
    protected static class Converter_java_lang_long_To_java_sql_time
            extends DefaultDataConverter<Long, Time> {
    }
    protected static class Converter_java_lang_long_To_java_lang_string
            extends AbstractDataConverter<Long, String> {
        @Override
        public String convertData(final Long data, final Class<Long> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {
            return (data != null) ? ("" + data) : null;
        }
    }
    protected static class Converter_java_lang_long_To_java_lang_boolean
            extends AbstractDataConverter<Long, Boolean> {
        @Override
        public Boolean convertData(final Long data, final Class<Long> srcType, final Class<Boolean> destType,
                                   final int scale) throws SQLException {
            // Any non-zero value is true, so Long.MIN_VALUE gives true.
            return (data != null) ? (data != 0) : null;
        }
    }
    protected static class Converter_java_lang_long_To_java_lang_float
            extends AbstractDataConverter<Long, Float> {
        @Override
        public Float convertData(final Long data, final Class<Long> srcType, final Class<Float> destType,
                                 final int scale) throws SQLException {
            // A float keeps 24 significant bits, so 16777217 gives 16777216.0.
            return (data != null) ? data.floatValue() : null;
        }
    }
    protected static class Converter_java_lang_long_To_java_io_reader
            extends DefaultDataConverter<Long, Reader> {
    }
    protected static class Converter_java_lang_long_To_java_lang_double
            extends AbstractDataConverter<Long, Double> {
        @Override
        public Double convertData(final Long data, final Class<Long> srcType, final Class<Double> destType,
                                  final int scale) throws SQLException {
            // A double keeps 53 significant bits, so 9007199254740993 gives 9007199254740992.0.
            return (data != null) ? data.doubleValue() : null;
        }
    }
    protected static class Converter_java_lang_long_To_array_of_b
            extends DefaultDataConverter<Long, byte[]> {
    }
    protected static class Converter_java_lang_long_To_java_lang_byte
            extends AbstractDataConverter<Long, Byte> {
        @Override
        public Byte convertData(final Long data, final Class<Long> srcType, final Class<Byte> destType,
                                final int scale) throws SQLException {
            // byteValue keeps the low 8 bits: 257 gives 1.
            return (data != null) ? data.byteValue() : null;
        }
    }
    protected static class Converter_java_lang_long_To_java_sql_rowid
            extends DefaultDataConverter<Long, RowId> {
    }

    // java.sql.Timestamp
    protected static class Converter_java_sql_timestamp_To_java_lang_integer
            extends DefaultDataConverter<Timestamp, Integer> {
    }
    /**
     * A Timestamp converts only to Date, Time, String and itself; this and the other empty
     * subclasses in the group report the conversion error.
     */
    protected static class Converter_java_sql_timestamp_To_java_io_inputstream
            extends DefaultDataConverter<Timestamp, InputStream> {
    }
    //  конвертация в         java.sql.Date
    protected static class Converter_java_sql_timestamp_To_java_sql_date
            extends AbstractDataConverter<Timestamp, Date> {
        @Override
        public Date convertData(final Timestamp data, final Class<Timestamp> srcType, final Class<Date> destType,
                                final int scale) throws SQLException {
            // Only the calendar day in the default time zone is kept: the date part is printed as
            // yyyy-MM-dd and parsed back, so the time of day is lost.
            return (data != null) ? Date.valueOf(String.format("%1tF", data)) : null;
        }
    }//timestamp_To_java_sql_date

    protected static class Converter_java_sql_timestamp_To_java_math_bigdecimal
            extends DefaultDataConverter<Timestamp, BigDecimal> {
    }
    protected static class Converter_java_sql_timestamp_To_java_lang_short
            extends DefaultDataConverter<Timestamp, Short> {
    }
    protected static class Converter_java_sql_timestamp_To_java_lang_long
            extends DefaultDataConverter<Timestamp, Long> {
    }
    protected static class Converter_java_sql_timestamp_To_java_sql_timestamp
            extends AbstractDataConverter<Timestamp, Timestamp> {
        @Override
        public Timestamp convertData(final Timestamp data, final Class<Timestamp> srcType,
                                     final Class<Timestamp> destType, final int scale) throws SQLException {
            // The mutable Timestamp is returned as is, so the caller and the result share one
            // object.
            return data;
        }
    }
    // конвертация в         java.sql.Time
    protected static class Converter_java_sql_timestamp_To_java_sql_time
            extends AbstractDataConverter<Timestamp, Time> {
        @Override
        public Time convertData(final Timestamp data, final Class<Timestamp> srcType, final Class<Time> destType,
                                final int scale) throws SQLException {
            // Keeps hours, minutes and seconds in the default time zone and drops both the date
            // and the fraction of a second.
            return (data != null) ? Time.valueOf(String.format("%1tT", data)) : null;
        }
    }//java_sql_timestamp_To_java_sql_time
    // конвертация в         java.lang.String
    protected static class Converter_java_sql_timestamp_To_java_lang_string
            extends AbstractDataConverter<Timestamp, String> {
        @Override
        public String convertData(final Timestamp data, final Class<Timestamp> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {
            // The Formatter reads the value through getTime, so only millisecond precision
            // survives in the fraction: nanos 123456789 print as .123000000.
            return (data != null) ? String.format("%1tF %1$tT.%1$tN", data) : null;
        }
    }//java_sql_timestamp_To_java_lang_string

    protected static class Converter_java_sql_timestamp_To_java_lang_boolean
            extends DefaultDataConverter<Timestamp, Boolean> {
    }
    protected static class Converter_java_sql_timestamp_To_java_lang_float
            extends DefaultDataConverter<Timestamp, Float> {
    }
    protected static class Converter_java_sql_timestamp_To_java_io_reader
            extends DefaultDataConverter<Timestamp, Reader> {
    }
    protected static class Converter_java_sql_timestamp_To_java_lang_double
            extends DefaultDataConverter<Timestamp, Double> {
    }
    protected static class Converter_java_sql_timestamp_To_array_of_b
            extends DefaultDataConverter<Timestamp, byte[]> {
    }
    protected static class Converter_java_sql_timestamp_To_java_lang_byte
            extends DefaultDataConverter<Timestamp, Byte> {
    }
    protected static class Converter_java_sql_timestamp_To_java_sql_rowid
            extends DefaultDataConverter<Timestamp, RowId> {
    }

    // java.sql.Time
    protected static class Converter_java_sql_time_To_java_lang_integer
            extends DefaultDataConverter<Time, Integer> {
    }

    /**
     * A Time converts only to Date, Timestamp, String and itself; the other pairs in the group
     * report the conversion error.
     */
    protected static class Converter_java_sql_time_To_java_io_inputstream
            extends DefaultDataConverter<Time, InputStream> {
    }
    // конвертация в           java.sql.Date
    protected static class Converter_java_sql_time_To_java_sql_date
            extends AbstractDataConverter<Time, Date> {
        @Override
        public Date convertData(final Time data, final Class<Time> srcType, final Class<Date> destType,
                                final int scale) throws SQLException {
            // Keeps the day that the Time's milliseconds fall on in the default time zone; for a
            // Time built by Time.valueOf that is the epoch day.
            return (data != null) ? Date.valueOf(String.format("%1tF", data)) : null;
        }
    }

    protected static class Converter_java_sql_time_To_java_math_bigdecimal
            extends DefaultDataConverter<Time, BigDecimal> {
    }
    protected static class Converter_java_sql_time_To_java_lang_short
            extends DefaultDataConverter<Time, Short> {
    }
    protected static class Converter_java_sql_time_To_java_lang_long
            extends DefaultDataConverter<Time, Long> {
    }
    // конвертация в           java.sql.Timestamp
    protected static class Converter_java_sql_time_To_java_sql_timestamp
            extends AbstractDataConverter<Time, Timestamp> {
        @Override
        public Timestamp convertData(final Time data, final Class<Time> srcType, final Class<Timestamp> destType,
                                     final int scale) throws SQLException {
            // Carries over both the Time's date part and its time of day, with the fraction taken
            // from milliseconds, e.g. .250000000 for 250 ms.
            return (data != null) ? Timestamp.valueOf(String.format("%1tF %1$tT.%1$tN", data)) : null;
        }
    }//java_sql_time_To_ java_sql_timestamp

    protected static class Converter_java_sql_time_To_java_sql_time
            extends AbstractDataConverter<Time, Time> {
        @Override
        public Time convertData(final Time data, final Class<Time> srcType, final Class<Time> destType,
                                final int scale) throws SQLException {
            // The mutable Time is returned as is, not copied.
            return data;
        }
    }

    // конвертация в         java.lang.String
    protected static class Converter_java_sql_time_To_java_lang_string
            extends AbstractDataConverter<Time, String> {
        @Override
        public String convertData(final Time data, final Class<Time> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {
            // Gives HH:mm:ss and drops any milliseconds.
            return (data != null) ? String.format("%1tT", data) : null;
        }
    }//java_sql_time_To_ java_lang_string

    protected static class Converter_java_sql_time_To_java_lang_boolean
            extends DefaultDataConverter<Time, Boolean> {
    }
    protected static class Converter_java_sql_time_To_java_lang_float
            extends DefaultDataConverter<Time, Float> {
    }
    protected static class Converter_java_sql_time_To_java_io_reader
            extends DefaultDataConverter<Time, Reader> {
    }
    protected static class Converter_java_sql_time_To_java_lang_double
            extends DefaultDataConverter<Time, Double> {
    }
    protected static class Converter_java_sql_time_To_array_of_b
            extends DefaultDataConverter<Time, byte[]> {
    }
    protected static class Converter_java_sql_time_To_java_lang_byte
            extends DefaultDataConverter<Time, Byte> {
    }
    protected static class Converter_java_sql_time_To_java_sql_rowid
            extends DefaultDataConverter<Time, RowId> {
    }

    // java.lang.String
    protected static class Converter_java_lang_string_To_java_lang_integer
            extends AbstractDataConverter<String, Integer> {
        @Override
        public Integer convertData(final String data, final Class<String> srcType, final Class<Integer> destType,
                                   final int scale) throws SQLException {
            // Integer.valueOf needs a plain decimal integer: "+5" and "-5" parse, while " 5",
            // "5.0" and "2147483648" throw NumberFormatException, which convertTypedData reports
            // as a conversion error.
            return (data != null) ? Integer.valueOf(data) : null;
        }
    }//string_to_integer

    protected static class Converter_java_lang_string_To_java_io_inputstream
            extends DefaultDataConverter<String, InputStream> {
    }
    // преобразование в java.sql.Date
    protected static class Converter_java_lang_string_To_java_sql_date
            extends AbstractDataConverter<String, Date> {
        @Override
        public Date convertData(final String data, final Class<String> srcType, final Class<Date> destType,
                                final int scale) throws SQLException {
            // Date.valueOf accepts only yyyy-[m]m-[d]d and throws IllegalArgumentException for
            // anything else, including a trailing time part.
            return (data != null) ? Date.valueOf(data) : null;
        }
    }//string_To_java_sql_date

    protected static class Converter_java_lang_string_To_java_math_bigdecimal
            extends AbstractDataConverter<String, BigDecimal> {
        @Override
        public BigDecimal convertData(final String data, final Class<String> srcType, final Class<BigDecimal> destType,
                                      final int scale) throws SQLException {
            // BigDecimal(String) keeps the written scale: "1.50" gives scale 2 and "1e3" gives
            // 1E+3 with scale -3, while surrounding spaces throw NumberFormatException.
            return (data != null) ? new BigDecimal(data) : null;
        }
    }//string_To_java_math_bigdecimal
    protected static class Converter_java_lang_string_To_java_lang_short
            extends AbstractDataConverter<String, Short> {
        @Override
        public Short convertData(final String data, final Class<String> srcType, final Class<Short> destType,
                                 final int scale) throws SQLException {
            // Short.valueOf checks the range, so "70000" throws NumberFormatException, unlike the
            // Integer-to-Short converter, which wraps the number.
            return (data != null) ? Short.valueOf(data) : null;
        }
    }//string_To_short
    protected static class Converter_java_lang_string_To_java_lang_long
            extends AbstractDataConverter<String, Long> {
        @Override
        public Long convertData(final String data, final Class<String> srcType, final Class<Long> destType,
                                final int scale) throws SQLException {
            // Long.valueOf throws for values outside the long range, such as
            // "9223372036854775808".
            return (data != null) ? Long.valueOf(data) : null;
        }
    }//string_To_long

    protected static class Converter_java_lang_string_To_java_sql_timestamp
            extends AbstractDataConverter<String, Timestamp> {
        @Override
        public Timestamp convertData(final String data, final Class<String> srcType, final Class<Timestamp> destType,
                                     final int scale) throws SQLException {
            // Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss[.f...] with up to nine fraction
            // digits, so a date alone throws IllegalArgumentException.
            return (data != null) ? Timestamp.valueOf(data) : null;
        }
    }//string_To_java_sql_timestamp

    protected static class Converter_java_lang_string_To_java_sql_time
            extends AbstractDataConverter<String, Time> {
        @Override

        public Time convertData(final String data, final Class<String> srcType, final Class<Time> destType,
                                final int scale) throws SQLException {
            // Time.valueOf needs hh:mm:ss, so "12:30" throws IllegalArgumentException.
            return (data != null) ? Time.valueOf(data) : null;
        }
    }//string_To_java_sql_time

    protected static class Converter_java_lang_string_To_java_lang_string
            extends AbstractDataConverter<String, String> {

        @Override
        public String convertData(final String data, final Class<String> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {
            // Strings are immutable, so returning the same instance is enough.
            return data;
        }
    }//string_To_java_lang_string

    protected static class Converter_java_lang_string_To_java_lang_boolean
            extends AbstractDataConverter<String, Boolean> {
        @Override
        public Boolean convertData(final String data, final Class<String> srcType, final Class<Boolean> destType,
                                   final int scale) throws SQLException {
            // Only "yes", "true" and "1" give true, ignoring case; every other string, such as
            // "no", "0", "" or " true" with a leading space, gives false without an error.
            return (data != null) ? (("yes".equalsIgnoreCase(data) || "true".equalsIgnoreCase(data) ||
                                      "1".equalsIgnoreCase(data))) : null;
        }
    }//string_To_java_lang_boolean
    protected static class Converter_java_lang_string_To_java_lang_float
            extends AbstractDataConverter<String, Float> {
        @Override
        public Float convertData(final String data, final Class<String> srcType, final Class<Float> destType,
                                 final int scale) throws SQLException {
            // Float.valueOf ignores leading and trailing whitespace and accepts "NaN", "Infinity"
            // and a type suffix, so " 1.5f " gives 1.5.
            return (data != null) ? Float.valueOf(data) : null;
        }
    }//string_To_java_lang_float

    protected static class Converter_java_lang_string_To_java_io_reader
            extends AbstractDataConverter<String, Reader> {
        @Override
        public Reader convertData(final String data, final Class<String> srcType, final Class<Reader> destType,
                                  final int scale) throws SQLException {
            // The StringReader starts at the beginning of the string, and closing it is left to
            // whoever reads it.
            return (data != null) ? new StringReader(data) : null;
        }
    }//string_To_java_io_reader

    protected static class Converter_java_lang_string_To_java_lang_double
            extends AbstractDataConverter<String, Double> {
        @Override
        public Double convertData(final String data, final Class<String> srcType, final Class<Double> destType,
                                  final int scale) throws SQLException {
            // Double.valueOf parses like Float.valueOf, so "1e400" gives Infinity instead of
            // failing.
            return (data != null) ? Double.valueOf(data) : null;
        }
    }//string_To_java_lang_double
    /**
     * Text is not turned into bytes here; this pair reports the conversion error.
     */
    protected static class Converter_java_lang_string_To_array_of_b
            extends DefaultDataConverter<String, byte[]> {
    }
    protected static class Converter_java_lang_string_To_java_lang_byte
            extends AbstractDataConverter<String, Byte> {
        @Override
        public Byte convertData(final String data, final Class<String> srcType, final Class<Byte> destType,
                                final int scale) throws SQLException {
            // Byte.valueOf accepts only -128 to 127, so "200" throws NumberFormatException,
            // whereas the Integer-to-Byte converter wraps 200 to -56.
            return (data != null) ? Byte.valueOf(data) : null;
        }
    }//string_To_byte

    protected static class Converter_java_lang_string_To_java_sql_rowid
            extends AbstractDataConverter<String, RowId> {
        @Override
        public RowId convertData(final String data, final Class<String> srcType, final Class<RowId> destType,
                                 final int scale) throws SQLException {
            // Unlike most converters here, this one does not check for null; the string goes
            // straight to the factory, and convertTypedData calls it only with a non-null value.
            return SOQOLRowIdFactory.getSOQOLRowId(data);
        }
    }//string_To_rowid

    // java.lang.Boolean
    protected static class Converter_java_lang_boolean_To_java_lang_integer
            extends AbstractDataConverter<Boolean, Integer> {
        @Override
        public Integer convertData(final Boolean data, final Class<Boolean> srcType, final Class<Integer> destType,
                                   final int scale) throws SQLException {
            // true gives 1 and false gives 0; every numeric target below uses the same 1 and 0.
            return (data != null) ? (data ? 1 : 0) : null;
        }
    }//boolean_To_integer

    /**
     * Boolean values convert only to numbers, String and Boolean; the stream, date, time, byte[]
     * and RowId pairs report the conversion error.
     */
    protected static class Converter_java_lang_boolean_To_java_io_inputstream
            extends DefaultDataConverter<Boolean, InputStream> {
    }
    protected static class Converter_java_lang_boolean_To_java_sql_date
            extends DefaultDataConverter<Boolean, Date> {
    }
    protected static class Converter_java_lang_boolean_To_java_math_bigdecimal
            extends AbstractDataConverter<Boolean, BigDecimal> {
        @Override
        public BigDecimal convertData(final Boolean data, final Class<Boolean> srcType, final Class<BigDecimal> destType,
                                      final int scale) throws SQLException {
            // BigDecimal.valueOf(long) yields 1 or 0 with scale 0.
            return (data != null) ? BigDecimal.valueOf(data ? 1 : 0) : null;
        }
    }//boolean_To_java_math_bigdecimal
    protected static class Converter_java_lang_boolean_To_java_lang_short
            extends AbstractDataConverter<Boolean, Short> {
        @Override
        public Short convertData(final Boolean data, final Class<Boolean> srcType, final Class<Short> destType,
                                 final int scale) throws SQLException {
            // The cast is needed because the conditional gives an int, which cannot be boxed
            // straight to Short.
            return (data != null) ? (short) (data ? 1 : 0) : null;
        }
    }//boolean_To_short
    protected static class Converter_java_lang_boolean_To_java_lang_long
            extends AbstractDataConverter<Boolean, Long> {
        @Override
        public Long convertData(final Boolean data, final Class<Boolean> srcType, final Class<Long> destType,
                                final int scale) throws SQLException {
            // The cast widens the int to long so that it boxes to Long.
            return (data != null) ? (long) (data ? 1 : 0) : null;
        }
    }//boolean_To_long

    protected static class Converter_java_lang_boolean_To_java_sql_timestamp
            extends DefaultDataConverter<Boolean, Timestamp> {
    }
    protected static class Converter_java_lang_boolean_To_java_sql_time
            extends DefaultDataConverter<Boolean, Time> {
    }
    protected static class Converter_java_lang_boolean_To_java_lang_string
            extends AbstractDataConverter<Boolean, String> {
        @Override
        public String convertData(final Boolean data, final Class<Boolean> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {
            // The results "true" and "false" are read back as true and false by the
            // String-to-Boolean converter.
            return (data != null) ? (data ? "true" : "false") : null;
        }
    }//boolean_To_string

    protected static class Converter_java_lang_boolean_To_java_lang_boolean
            extends AbstractDataConverter<Boolean, Boolean> {
        @Override
        public Boolean convertData(final Boolean data, final Class<Boolean> srcType, final Class<Boolean> destType,
                                   final int scale) throws SQLException {
            return data;
        }
    }//boolean_To_boolean
    protected static class Converter_java_lang_boolean_To_java_lang_float
            extends AbstractDataConverter<Boolean, Float> {
        @Override
        public Float convertData(final Boolean data, final Class<Boolean> srcType, final Class<Float> destType,
                                 final int scale) throws SQLException {
            // The cast lets the int box to Float, giving 1.0 or 0.0.
            return (data != null) ? (float) (data ? 1 : 0) : null;
        }
    }//boolean_To_float

    protected static class Converter_java_lang_boolean_To_java_io_reader
            extends DefaultDataConverter<Boolean, Reader> {
    }
    protected static class Converter_java_lang_boolean_To_java_lang_double
            extends AbstractDataConverter<Boolean, Double> {
        @Override
        public Double convertData(final Boolean data, final Class<Boolean> srcType, final Class<Double> destType,
                                  final int scale) throws SQLException {
            // The cast lets the int box to Double, giving 1.0 or 0.0.
            return (data != null) ? (double) (data ? 1 : 0) : null;
        }
    }//boolean_To_double
    protected static class Converter_java_lang_boolean_To_array_of_b
            extends DefaultDataConverter<Boolean, byte[]> {
    }
    protected static class Converter_java_lang_boolean_To_java_lang_byte
            extends AbstractDataConverter<Boolean, Byte> {
        @Override
        public Byte convertData(final Boolean data, final Class<Boolean> srcType, final Class<Byte> destType,
                                final int scale) throws SQLException {
            // The cast lets the int box to Byte.
            return (data != null) ? (byte) (data ? 1 : 0) : null;
        }
    }//boolean_To_byte

    protected static class Converter_java_lang_boolean_To_java_sql_rowid
            extends DefaultDataConverter<Boolean, RowId> {
    }

    // java.lang.Float
    protected static class Converter_java_lang_float_To_java_lang_integer
            extends AbstractDataConverter<Float, Integer> {
        @Override
        public Integer convertData(final Float data, final Class<Float> srcType, final Class<Integer> destType,
                                   final int scale) throws SQLException {
            // The cast rounds toward zero, maps NaN to 0 and clamps out-of-range values: 3.7f
            // gives 3 and 1e10f gives 2147483647.
            return (data != null) ? data.intValue() : null;
        }
    }//float_To_integer
    /**
     * Floats convert only to other numbers, String and Boolean; the remaining pairs report the
     * conversion error.
     */
    protected static class Converter_java_lang_float_To_java_io_inputstream
            extends DefaultDataConverter<Float, InputStream> {
    }
    protected static class Converter_java_lang_float_To_java_sql_date
            extends DefaultDataConverter<Float, Date> {
    }
    protected static class Converter_java_lang_float_To_java_math_bigdecimal
            extends AbstractDataConverter<Float, BigDecimal> {
        @Override
        public BigDecimal convertData(final Float data, final Class<Float> srcType, final Class<BigDecimal> destType,
                                      final int scale) throws SQLException {
            // The float is widened to double, and BigDecimal.valueOf uses Double.toString, so the
            // binary value shows: 0.1f gives 0.10000000149011612. NaN or infinity make valueOf
            // throw NumberFormatException.
            return (data != null) ? BigDecimal.valueOf(data) : null;
        }
    }//float_To_bigdecimal
    protected static class Converter_java_lang_float_To_java_lang_short
            extends AbstractDataConverter<Float, Short> {
        @Override
        public Short convertData(final Float data, final Class<Float> srcType, final Class<Short> destType,
                                 final int scale) throws SQLException {
            // The float narrows to int and then to short: 40000.9f gives 40000, then -25536.
            return (data != null) ? data.shortValue() : null;
        }
    }//float_To_short
    protected static class Converter_java_lang_float_To_java_lang_long
            extends AbstractDataConverter<Float, Long> {
        @Override
        public Long convertData(final Float data, final Class<Float> srcType, final Class<Long> destType,
                                final int scale) throws SQLException {
            // Rounds toward zero, clamps to the long range and maps NaN to 0.
            return (data != null) ? data.longValue() : null;
        }
    }//float_To_long
    protected static class Converter_java_lang_float_To_java_sql_timestamp
            extends DefaultDataConverter<Float, Timestamp> {
    }
    protected static class Converter_java_lang_float_To_java_sql_time
            extends DefaultDataConverter<Float, Time> {
    }
    protected static class Converter_java_lang_float_To_java_lang_string
            extends AbstractDataConverter<Float, String> {
        @Override
        public String convertData(final Float data, final Class<Float> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {
            // Float.toString is used: 1.0f gives "1.0" and 1.0E10f gives "1.0E10".
            return (data != null) ? ("" + data) : null;
        }
    }//float_To_String
    protected static class Converter_java_lang_float_To_java_lang_boolean
            extends AbstractDataConverter<Float, Boolean> {
        @Override
        public Boolean convertData(final Float data, final Class<Float> srcType, final Class<Boolean> destType,
                                   final int scale) throws SQLException {
            // NaN gives true because NaN != 0, while -0.0f gives false because -0.0f equals 0.0f.
            return (data != null) ? (data != 0.0F) : null;
        }
    }//float_To_boolean
    protected static class Converter_java_lang_float_To_java_lang_float
            extends AbstractDataConverter<Float, Float> {
        @Override
        public Float convertData(final Float data, final Class<Float> srcType, final Class<Float> destType,
                                 final int scale) throws SQLException {
            return data;
        }
    }//float_To_float
    protected static class Converter_java_lang_float_To_java_io_reader
            extends DefaultDataConverter<Float, Reader> {
    }
    protected static class Converter_java_lang_float_To_java_lang_double
            extends AbstractDataConverter<Float, Double> {
        @Override
        public Double convertData(final Float data, final Class<Float> srcType, final Class<Double> destType,
                                  final int scale) throws SQLException {
            // Widening is exact, but it exposes the binary value: 0.1f becomes
            // 0.10000000149011612.
            return (data != null) ? data.doubleValue() : null;
        }
    }//float_To_double
    protected static class Converter_java_lang_float_To_array_of_b
            extends DefaultDataConverter<Float, byte[]> {
    }
    protected static class Converter_java_lang_float_To_java_lang_byte
            extends AbstractDataConverter<Float, Byte> {
        @Override
        public Byte convertData(final Float data, final Class<Float> srcType, final Class<Byte> destType,
                                final int scale) throws SQLException {
            // Narrows through int and keeps the low 8 bits: 200.5f gives 200, then -56.
            return (data != null) ? data.byteValue() : null;
        }
    }//float_To_byte

    protected static class Converter_java_lang_float_To_java_sql_rowid
            extends DefaultDataConverter<Float, RowId> {
    }

    // java.io.Reader
    protected static class Converter_java_io_reader_To_java_lang_integer
            extends DefaultDataConverter<Reader, Integer> {
    }
    /**
     * A Reader is consumed only by the String pair below; the other pairs report the conversion
     * error.
     */
    protected static class Converter_java_io_reader_To_java_io_inputstream
            extends DefaultDataConverter<Reader, InputStream> {
    }
    protected static class Converter_java_io_reader_To_java_sql_date
            extends DefaultDataConverter<Reader, Date> {
    }
    protected static class Converter_java_io_reader_To_java_math_bigdecimal
            extends DefaultDataConverter<Reader, BigDecimal> {
    }
    protected static class Converter_java_io_reader_To_java_lang_short
            extends DefaultDataConverter<Reader, Short> {
    }
    protected static class Converter_java_io_reader_To_java_lang_long
            extends DefaultDataConverter<Reader, Long> {
    }
    protected static class Converter_java_io_reader_To_java_sql_timestamp
            extends DefaultDataConverter<Reader, Timestamp> {
    }
    protected static class Converter_java_io_reader_To_java_sql_time
            extends DefaultDataConverter<Reader, Time> {
    }
    protected static class Converter_java_io_reader_To_java_lang_string
            extends AbstractDataConverter<Reader, String> {
        @Override
        public String convertData(final Reader data, final Class<Reader> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {
            // Returns all remaining characters as one String.
            return (data != null) ? getString(data) : null;
        }

        /**
         * Reads to the end and then closes the reader, so the caller cannot read it again; an
         * IOException is wrapped in SQLException and the text read so far is dropped.
         */
        private String getString(final Reader reader) throws SQLException {
            String retVal = "";
            // Each call allocates this 1,000,000-char buffer, and one read fills at most that many
            // characters.
            final char buf[] = new char[1000000];
            int cnt = 0;
            try {
                while ((cnt = reader.read(buf)) > 0) {
                    // Each chunk makes a new String, and += copies all the text gathered so far,
                    // so a 3,000,000-char reader read in three full chunks copies 1, 2 and then 3
                    // million chars.
                    retVal += new String(buf, 0, cnt);
                }
                reader.close();
                return retVal;
            }
            catch (final IOException e) {
                throw new SQLException(e);
            }
        }
    }//reader_To_java_lang_string
    protected static class Converter_java_io_reader_To_java_lang_boolean
            extends DefaultDataConverter<Reader, Boolean> {
    }
    protected static class Converter_java_io_reader_To_java_lang_float
            extends DefaultDataConverter<Reader, Float> {
    }

    protected static class Converter_java_io_reader_To_java_io_reader
            extends AbstractDataConverter<Reader, Reader> {
        @Override
        public Reader convertData(final Reader data, final Class<Reader> srcType, final Class<Reader> destType,
                                  final int scale) throws SQLException {
            // The same Reader is returned, so reading the result advances the caller's reader too.
            return data;
        }
    }//reader_To_reader
    protected static class Converter_java_io_reader_To_java_lang_double
            extends DefaultDataConverter<Reader, Double> {
    }
    protected static class Converter_java_io_reader_To_array_of_b
            extends DefaultDataConverter<Reader, byte[]> {
    }
    protected static class Converter_java_io_reader_To_java_lang_byte
            extends DefaultDataConverter<Reader, Byte> {
    }

    protected static class Converter_java_io_reader_To_java_sql_rowid
            extends DefaultDataConverter<Reader, RowId> {
    }

    // java.lang.Double
    protected static class Converter_java_lang_double_To_java_lang_integer
            extends AbstractDataConverter<Double, Integer> {
        @Override
        public Integer convertData(final Double data, final Class<Double> srcType, final Class<Integer> destType,
                                   final int scale) throws SQLException {
            // The cast rounds toward zero, maps NaN to 0 and clamps: 3.9 gives 3 and 1e10 gives
            // 2147483647.
            return (data != null) ? data.intValue() : null;
        }
    }// double_To_integer
    /**
     * Doubles convert only to other numbers, String and Boolean; the remaining pairs report the
     * conversion error.
     */
    protected static class Converter_java_lang_double_To_java_io_inputstream
            extends DefaultDataConverter<Double, InputStream> {
    }
    protected static class Converter_java_lang_double_To_java_sql_date
            extends DefaultDataConverter<Double, Date> {
    }
    protected static class Converter_java_lang_double_To_java_math_bigdecimal
            extends AbstractDataConverter<Double, BigDecimal> {
        @Override
        public BigDecimal convertData(final Double data, final Class<Double> srcType, final Class<BigDecimal> destType,
                                      final int scale) throws SQLException {
            // BigDecimal.valueOf goes through Double.toString, so 0.1 gives exactly 0.1 (unscaled
            // 1, scale 1); NaN or infinity throw NumberFormatException, which convertTypedData
            // reports.
            return (data != null) ? BigDecimal.valueOf(data) : null;
        }
    }//double_To_bigdecimal

    protected static class Converter_java_lang_double_To_java_lang_short
            extends AbstractDataConverter<Double, Short> {
        @Override
        public Short convertData(final Double data, final Class<Double> srcType, final Class<Short> destType,
                                 final int scale) throws SQLException {
            // Narrows to int and then keeps the low 16 bits: 1e10 clamps to 2147483647, which
            // gives -1.
            return (data != null) ? data.shortValue() : null;
        }
    }//double_To_short
    protected static class Converter_java_lang_double_To_java_lang_long
            extends AbstractDataConverter<Double, Long> {
        @Override
        public Long convertData(final Double data, final Class<Double> srcType, final Class<Long> destType,
                                final int scale) throws SQLException {
            // Rounds toward zero, clamps to the long range and maps NaN to 0.
            return (data != null) ? data.longValue() : null;
        }
    }//double_To_long

    protected static class Converter_java_lang_double_To_java_sql_timestamp
            extends DefaultDataConverter<Double, Timestamp> {
    }
    protected static class Converter_java_lang_double_To_java_sql_time
            extends DefaultDataConverter<Double, Time> {
    }
    protected static class Converter_java_lang_double_To_java_lang_string
            extends AbstractDataConverter<Double, String> {
        @Override
        public String convertData(final Double data, final Class<Double> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {
            // Double.toString switches to exponent form at 1e7 and above, so 100.0 gives "100.0"
            // and 12345678.0 gives "1.2345678E7".
            return (data != null) ? ("" + data) : null;
        }
    }//double_To_string
    protected static class Converter_java_lang_double_To_java_lang_boolean
            extends AbstractDataConverter<Double, Boolean> {
        @Override
        public Boolean convertData(final Double data, final Class<Double> srcType, final Class<Boolean> destType,
                                   final int scale) throws SQLException {
            // NaN gives true because NaN != 0, while -0.0 gives false because -0.0 equals 0.0.
            return (data != null) ? (data != 0.0D) : null;
        }
    }//double_To_boolean

    protected static class Converter_java_lang_double_To_java_lang_float
            extends AbstractDataConverter<Double, Float> {
        @Override
        public Float convertData(final Double data, final Class<Double> srcType, final Class<Float> destType,
                                 final int scale) throws SQLException {
            // Rounds to the nearest float, so 1e39 becomes Infinity.
            return (data != null) ? data.floatValue() : null;
        }
    }//double_To_float
    protected static class Converter_java_lang_double_To_java_io_reader
            extends DefaultDataConverter<Double, Reader> {
    }
    protected static class Converter_java_lang_double_To_java_lang_double
            extends AbstractDataConverter<Double, Double> {
        @Override
        public Double convertData(final Double data, final Class<Double> srcType, final Class<Double> destType,
                                  final int scale) throws SQLException {
            // The same boxed Double is returned.
            return data;
        }
    }//double_To_double

    protected static class Converter_java_lang_double_To_array_of_b
            extends DefaultDataConverter<Double, byte[]> {
    }
    protected static class Converter_java_lang_double_To_java_lang_byte
            extends AbstractDataConverter<Double, Byte> {
        @Override
        public Byte convertData(final Double data, final Class<Double> srcType, final Class<Byte> destType,
                                final int scale) throws SQLException {
            // Narrows to int and keeps the low 8 bits: 1e10 clamps to 2147483647, which gives -1.
            return (data != null) ? data.byteValue() : null;
        }
    }//double_To_byte

    protected static class Converter_java_lang_double_To_java_sql_rowid
            extends DefaultDataConverter<Double, RowId> {
    }


    // byte[]
    protected static class Converter_array_of_b_To_java_lang_integer
            extends DefaultDataConverter<byte[], Integer> {
    }
    protected static class Converter_array_of_b_To_java_io_inputstream
            extends AbstractDataConverter<byte[], InputStream> {
        @Override
        public InputStream convertData(final byte[] data, final Class<byte[]> srcType, final Class<InputStream> destType,
                                       final int scale) throws SQLException {
            // ByteArrayInputStream reads the given array without copying it, so later changes to
            // the array show through the stream.
            return (data != null) ? new ByteArrayInputStream(data) : null;
        }
    }//byte[]_To_java_io_inputstream

    // функция конвертации из byte[] в java.sql.Date
    protected static class Converter_array_of_b_To_java_sql_date
            extends DefaultDataConverter<byte[], Date> {
    }
    /**
     * A byte[] converts only to InputStream, RowId and itself; the other pairs report the
     * conversion error.
     */
    protected static class Converter_array_of_b_To_java_math_bigdecimal
            extends DefaultDataConverter<byte[], BigDecimal> {
    }
    protected static class Converter_array_of_b_To_java_lang_short
            extends DefaultDataConverter<byte[], Short> {
    }
    // функция конвертации из byte[] в java.lang.Long
    protected static class Converter_array_of_b_To_java_lang_long
            extends DefaultDataConverter<byte[], Long> {
    }
    protected static class Converter_array_of_b_To_java_sql_timestamp
            extends DefaultDataConverter<byte[], Timestamp> {
    }
    protected static class Converter_array_of_b_To_java_sql_time
            extends DefaultDataConverter<byte[], Time> {
    }
    // функция конвертации из byte[] в java.lang.String
    protected static class Converter_array_of_b_To_java_lang_string
            extends DefaultDataConverter<byte[], String> {
    }
    // функция конвертации из byte[] в java.lang.Boolean
    protected static class Converter_array_of_b_To_java_lang_boolean
            extends DefaultDataConverter<byte[], Boolean> {
    }
    // функция конвертации из byte[] в java.lang.float
    protected static class Converter_array_of_b_To_java_lang_float
            extends DefaultDataConverter<byte[], Float> {
    }
    // функция конвертации из byte[] в java.io.Reader
    protected static class Converter_array_of_b_To_java_io_reader
            extends DefaultDataConverter<byte[], Reader> {
    }
    // функция конвертации из byte[] в java.lang.Double
    protected static class Converter_array_of_b_To_java_lang_double
            extends DefaultDataConverter<byte[], Double> {
    }
    // функция конвертации из byte[] в byte[]
    protected static class Converter_array_of_b_To_array_of_b
            extends AbstractDataConverter<byte[], byte[]> {
        @Override
        public byte[] convertData(final byte[] data, final Class<byte[]> srcType, final Class<byte[]> destType,
                                  final int scale) throws SQLException {
            // The same array is returned, so the caller and the result share one mutable array.
            return data;
        }
    }//byte[]_To_byte[]
    // функция конвертации из byte[] в java.lang.Byte
    protected static class Converter_array_of_b_To_java_lang_byte
            extends DefaultDataConverter<byte[], Byte> {
    }
    protected static class Converter_array_of_b_To_java_sql_rowid
            extends AbstractDataConverter<byte[], RowId> {
        @Override
        public RowId convertData(final byte[] data, final Class<byte[]> srcType, final Class<RowId> destType,
                                 final int scale) throws SQLException {
            // The bytes are handed to the factory's byte[] overload after the null check.
            return (data != null) ? SOQOLRowIdFactory.getSOQOLRowId(data) : null;
        }
    }//byte[]_To_rowid

    // java.lang.Byte
    protected static class Converter_java_lang_byte_To_java_lang_integer
            extends AbstractDataConverter<Byte, Integer> {
        @Override
        public Integer convertData(final Byte data, final Class<Byte> srcType, final Class<Integer> destType,
                                   final int scale) throws SQLException {
            // Widening sign-extends, so the byte 0xFF gives -1, not 255.
            return (data != null) ? data.intValue() : null;
        }
    }//byte_To_integer

    /**
     * Byte values convert only to numbers, String and Boolean; the remaining pairs report the
     * conversion error.
     */
    protected static class Converter_java_lang_byte_To_java_io_inputstream
            extends DefaultDataConverter<Byte, InputStream> {
    }
    protected static class Converter_java_lang_byte_To_java_sql_date
            extends DefaultDataConverter<Byte, Date> {
    }
    protected static class Converter_java_lang_byte_To_java_math_bigdecimal
            extends AbstractDataConverter<Byte, BigDecimal> {
        @Override
        public BigDecimal convertData(final Byte data, final Class<Byte> srcType, final Class<BigDecimal> destType,
                                      final int scale) throws SQLException {
            // BigDecimal.valueOf(long) gives scale 0, so -5 stays -5.
            return (data != null) ? BigDecimal.valueOf(data) : null;
        }
    }//byte_To_bigdecimal
    protected static class Converter_java_lang_byte_To_java_lang_short
            extends AbstractDataConverter<Byte, Short> {
        @Override
        public Short convertData(final Byte data, final Class<Byte> srcType, final Class<Short> destType,
                                 final int scale) throws SQLException {
            // Widening is exact and keeps the sign.
            return (data != null) ? data.shortValue() : null;
        }
    }//byte_To_short

    protected static class Converter_java_lang_byte_To_java_lang_long
            extends AbstractDataConverter<Byte, Long> {
        @Override
        public Long convertData(final Byte data, final Class<Byte> srcType, final Class<Long> destType,
                                final int scale) throws SQLException {
            return (data != null) ? data.longValue() : null;
        }
    }//byte_To_long
    protected static class Converter_java_lang_byte_To_java_sql_timestamp
            extends DefaultDataConverter<Byte, Timestamp> {
    }
    protected static class Converter_java_lang_byte_To_java_sql_time
            extends DefaultDataConverter<Byte, Time> {
    }

    protected static class Converter_java_lang_byte_To_java_lang_string
            extends AbstractDataConverter<Byte, String> {
        @Override
        public String convertData(final Byte data, final Class<Byte> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {
            // Concatenation gives the signed decimal form, e.g. "-1".
            return (data != null) ? ("" + data) : null;
        }
    }//byte_To_string

    protected static class Converter_java_lang_byte_To_java_lang_boolean
            extends AbstractDataConverter<Byte, Boolean> {
        @Override
        public Boolean convertData(final Byte data, final Class<Byte> srcType, final Class<Boolean> destType,
                                   final int scale) throws SQLException {
            // Any non-zero byte, negative included, is true.
            return (data != null) ? (data != 0) : null;
        }
    }//byte_To_boolean
    protected static class Converter_java_lang_byte_To_java_lang_float
            extends AbstractDataConverter<Byte, Float> {
        @Override
        public Float convertData(final Byte data, final Class<Byte> srcType, final Class<Float> destType,
                                 final int scale) throws SQLException {
            // Every byte fits exactly in a float.
            return (data != null) ? data.floatValue() : null;
        }
    }//byte_To_Float
    protected static class Converter_java_lang_byte_To_java_io_reader
            extends DefaultDataConverter<Byte, Reader> {
    }

    protected static class Converter_java_lang_byte_To_java_lang_double
            extends AbstractDataConverter<Byte, Double> {
        @Override
        public Double convertData(final Byte data, final Class<Byte> srcType, final Class<Double> destType,
                                  final int scale) throws SQLException {
            // Every byte fits exactly in a double.
            return (data != null) ? data.doubleValue() : null;
        }
    }//byte_To_Double
    protected static class Converter_java_lang_byte_To_array_of_b
            extends DefaultDataConverter<Byte, byte[]> {
    }

    protected static class Converter_java_lang_byte_To_java_lang_byte
            extends AbstractDataConverter<Byte, Byte> {
        @Override
        public Byte convertData(final Byte data, final Class<Byte> srcType, final Class<Byte> destType,
                                final int scale) throws SQLException {
            // The same boxed Byte is returned.
            return data;
        }
    }//byte_To_byte

    protected static class Converter_java_lang_byte_To_java_sql_rowid
            extends DefaultDataConverter<Byte, RowId> {
    }

    // java.sql.RowId
    protected static class Converter_java_sql_rowid_To_java_sql_time
            extends DefaultDataConverter<RowId, Time> {
    }
    /**
     * A RowId converts only to String, byte[] and itself; the other pairs report the conversion
     * error.
     */
    protected static class Converter_java_sql_rowid_To_java_math_bigdecimal
            extends DefaultDataConverter<RowId, BigDecimal> {
    }
    protected static class Converter_java_sql_rowid_To_java_lang_short
            extends DefaultDataConverter<RowId, Short> {
    }
    protected static class Converter_java_sql_rowid_To_java_sql_timestamp
            extends DefaultDataConverter<RowId, Timestamp> {
    }
    protected static class Converter_java_sql_rowid_To_java_io_inputstream
            extends DefaultDataConverter<RowId, InputStream> {
    }
    protected static class Converter_java_sql_rowid_To_java_io_reader
            extends DefaultDataConverter<RowId, Reader> {
    }
    protected static class Converter_java_sql_rowid_To_java_lang_boolean
            extends DefaultDataConverter<RowId, Boolean> {
    }
    protected static class Converter_java_sql_rowid_To_java_lang_long
            extends DefaultDataConverter<RowId, Long> {
    }
    protected static class Converter_java_sql_rowid_To_java_sql_date
            extends DefaultDataConverter<RowId, Date> {
    }
    protected static class Converter_java_sql_rowid_To_java_lang_double
            extends DefaultDataConverter<RowId, Double> {
    }

    // функция конвертации из java.sql.RowId в java.lang.String
    protected static class Converter_java_sql_rowid_To_java_lang_string
            extends AbstractDataConverter<RowId, String> {
        @Override
        public String convertData(final RowId data, final Class<RowId> srcType, final Class<String> destType,
                                  final int scale) throws SQLException {
            // The text is whatever the RowId implementation's toString returns.
            return (data != null) ? data.toString() : null;
        }
    }//rowid_To_string

    protected static class Converter_java_sql_rowid_To_java_lang_float
            extends DefaultDataConverter<RowId, Float> {
    }
    protected static class Converter_java_sql_rowid_To_array_of_b
            extends AbstractDataConverter<RowId, byte[]> {
        @Override
        public byte[] convertData(final RowId data, final Class<RowId> srcType, final Class<byte[]> destType,
                                  final int scale) throws SQLException {
            // The RowId is first passed to SOQOLRowIdFactory, and the bytes come from
            // getInternalBytes on that result, not from RowId.getBytes.
            return (data != null) ? SOQOLRowIdFactory.getSOQOLRowId(data).getInternalBytes() : null;
        }
    }//rowid_To_byte[]
    protected static class Converter_java_sql_rowid_To_java_lang_byte
            extends DefaultDataConverter<RowId, Byte> {
    }
    protected static class Converter_java_sql_rowid_To_java_lang_integer
            extends DefaultDataConverter<RowId, Integer> {
    }
    protected static class Converter_java_sql_rowid_To_java_sql_rowid
            extends AbstractDataConverter<RowId, RowId> {
        @Override
        public RowId convertData(final RowId data, final Class<RowId> srcType, final Class<RowId> destType,
                                 final int scale) throws SQLException {
            // The same RowId object is returned, not a copy.
            return data;
        }
    }//rowid_To_rowid
}//class 'SOQOLObjectDataConverter'
