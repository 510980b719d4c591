/*
 * Shared helpers for JDBC wrapper support: unwrap casts an object to a requested interface or
 * reports SOQOL_UNWRAP_CONVERSION. getClassNameByVJType turns a driver JDBC type into the name of
 * its mapped Java class.
 */
package ru.melrotec.soqol.jdbc.utils.wrapper;

import java.sql.SQLException;

import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_UNWRAP_CONVERSION;

public abstract class SOQOLWrapperUtils {

    public static <T> T unwrap(Class<T> iface, Object object) throws SQLException {
        // A null interface or null object falls to the error branch, and the message shows "null"
        // for the missing side.
        if (iface != null && object != null && iface.isAssignableFrom(object.getClass())) {
            return iface.cast(object);
        } else {
            SOQOLExceptionUtils.checkAndThrowException(
                    SOQOL_UNWRAP_CONVERSION,
                    SOQOLExceptionUtils.ErrorMessage.ERR_UNWRAP_CONVERSION,
                    null, null,
                    String.format("<%s> -> <%s>",
                            object != null ? object.getClass().getName() : "null",
                            iface != null ? iface.getName() : "null")
            );
        }
        // Reached only if checkAndThrowException returns without throwing.
        return null;
    }

    public static String getClassNameByVJType(SOQOLConstants.SOQOLJdbcType vjType) {
        // Returns null for a null type or for a type with no mapped Java class.
        return (vjType == null || vjType.getSOQOLSQLType().getClazz() == null ? null : vjType.getSOQOLSQLType().getClazz().getName());
    }

}
