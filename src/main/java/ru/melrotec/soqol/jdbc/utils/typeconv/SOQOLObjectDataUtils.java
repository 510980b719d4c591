/*
 * Holds the shared base for the typeconv helpers: the fixed set of Java classes that gets a
 * setter, the abstract setter and getter shapes, and Formatter patterns for date and time text.
 * SOQOLObjectDataSetter iterates clazzIndex at class load and needs a matching nested setter class
 * for every entry.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.melrotec.soqol.jdbc.api.SOQOLBindParam;
import ru.melrotec.soqol.jdbc.api.SOQOLParamOrColumnData;

public abstract class SOQOLObjectDataUtils {

    protected static final BigDecimal BIG_DECIMAL_ZERO = new BigDecimal(0);

    /**
     * Adding a class here requires a nested SOQOLObjectDataSetter.Setter_From_* class with the
     * derived name, or setter initialization fails.
     */
    protected static final Set<Class<?>> clazzIndex = new HashSet<Class<?>>(Arrays.asList(
            Boolean.class,
            Byte.class,
            Short.class,
            Integer.class,
            Long.class,
            String.class,
            Float.class,
            Double.class,
            BigDecimal.class,
            Date.class,
            Time.class,
            Timestamp.class,
            InputStream.class,
            Reader.class,
            RowId.class,
            byte[].class
    ));

    /**
     * Formatter patterns where "%1$t" reuses argument one: F yields year-month-day, T yields
     * hours:minutes:seconds, and N yields nanoseconds.
     */
    public static final String TIMESTAMP_FORMAT = "%1tF %1$tT.%1$tN";
    public static final String DATE_FORMAT = "%1tF";
    public static final String TIME_FORMAT = "%1tT";
    public static final String DATETIME_FORMAT = "%1tF %1$tT";

    /**
     * Empty; calling it only forces this class to be initialized.
     */
    public static void init() {
    }

    protected static abstract class AbstractTypeSetter<T> {
        public abstract void setData(SOQOLBindParam paramData, T data) throws SQLException;
    }

    protected static abstract class AbstractTypeGetter<T> {
        public abstract T getData(SOQOLParamOrColumnData paramData) throws SQLException;
    }
}
