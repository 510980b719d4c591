/*
 * Exposes static entry points, each taking the target object as its first argument and forwarding
 * to exactly one of its instance methods. A caller that can only invoke static methods with
 * primitives, byte arrays and strings can use them to read and store handles, add errors, fill
 * parameter and column metadata, and move raw bytes in and out of bind parameters and result
 * columns. No state is kept here; every call acts on the object passed in.
 */
package ru.melrotec.soqol.jdbc.utils.wrapper;

import java.sql.SQLException;

import ru.melrotec.soqol.jdbc.api.SOQOLBindParam;
import ru.melrotec.soqol.jdbc.api.SOQOLBindParams;
import ru.melrotec.soqol.jdbc.api.SOQOLColumnData;
import ru.melrotec.soqol.jdbc.api.SOQOLErrorHolder;
import ru.melrotec.soqol.jdbc.api.SOQOLHandleHolder;
import ru.melrotec.soqol.jdbc.api.SOQOLParamOrColumnData;
import ru.melrotec.soqol.jdbc.api.SOQOLResultSet;
import ru.melrotec.soqol.jdbc.api.SOQOLResultSetMetaData;

public class JniJavaMethodsWrapper {

    /**
     * Handles travel only as byte arrays through these methods.
     */
    public static byte[] getHandle(SOQOLHandleHolder handleHolder) {
        return handleHolder.getHandle();
    }

    public static void setHandle(SOQOLHandleHolder handleHolder, byte[] handle) {
        handleHolder.setHandle(handle);
    }

    /**
     * Each call adds one error entry with its code, tag and message to the holder.
     */
    public static void addError(SOQOLErrorHolder errorHolder, int code, long tag, String message) {
        errorHolder.addError(code, tag, message);
    }

    public static int getParamVSqlTypeIdx(SOQOLBindParam bindParam) {
        return bindParam.getParamVSqlTypeIdx();
    }

    public static int getParamVCTypeIdx(SOQOLBindParam bindParam) {
        return bindParam.getParamVCTypeIdx();
    }

    /**
     * An SQLException from the parameter propagates to the caller unchanged.
     */
    public static byte[] getRawData(SOQOLBindParam bindParam) throws SQLException {
        return bindParam.getRawData();
    }

    public static int getLobBlockSize(SOQOLBindParam bindParam) {
        return bindParam.getLobBlockSize();
    }

    /**
     * Meant to be called before putParamMetaData and getParam, so the holder can size its
     * parameter list.
     */
    public static void setParameterCount(SOQOLBindParams bindParams, int count) {
        bindParams.setParameterCount(count);
    }

    /**
     * Stores type, length, scale and mode for the parameter at idx; the index base is set by
     * SOQOLBindParams.
     */
    public static void putParamMetaData(SOQOLBindParams bindParams, int idx, int type, int len, int scale, int mode) {
        bindParams.putParamMetaData(idx, type, len, scale, mode);
    }

    public static SOQOLBindParam getParam(SOQOLBindParams bindParams, int idx) throws SQLException {
        return bindParams.getParam(idx);
    }

    public static SOQOLResultSetMetaData getSOQOLMetaData(SOQOLResultSet resultSet) {
        return resultSet.getSOQOLMetaData();
    }

    /**
     * Column metadata goes into the result set's own metadata object, which getSOQOLMetaData above
     * returns.
     */
    public static void putColumnMetaData(SOQOLResultSetMetaData resultSetMetaData, int idx, int type, int len, int scale, String name) {
        resultSetMetaData.putColumnMetaData(idx, type, len, scale, name);
    }

    public static SOQOLColumnData getColumnData(SOQOLResultSet resultSet, int idx) {
        return resultSet.getColumnData(idx);
    }

    /**
     * The same two setters serve both bind parameters and result columns through their common
     * SOQOLParamOrColumnData type.
     */
    public static void setOutSoqolCTypeIdx(SOQOLParamOrColumnData paramOrColumnData, int typeIdx) {
        paramOrColumnData.setOutSoqolCTypeIdx(typeIdx);
    }

    public static void setRawData(SOQOLParamOrColumnData paramOrColumnData, byte[] data) {
        paramOrColumnData.setRawData(data);
    }
}
