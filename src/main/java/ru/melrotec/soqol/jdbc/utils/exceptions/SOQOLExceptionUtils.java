package ru.melrotec.soqol.jdbc.utils.exceptions;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import ru.melrotec.soqol.jdbc.api.SOQOLErrorHolder;
import ru.melrotec.soqol.jdbc.api.SOQOLHandleHolder;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;

/**
 * Abstract class with utility methods for exceptions. Contains all error message codes and descriptions.
 */
public abstract class SOQOLExceptionUtils {
		
	/**
	 * This is a boundary, not a mapped code. isDriverErrorMessage treats any code strictly below
	 * it as a driver error.
	 */
	public static final int SOQOL_JNI_DRIVER_ERROR = -90000;
	
	public static final int SOQOL_JNI_LOAD_ERROR = -89999;
	public static final int SOQOL_JNI_LIB_NAME_ERROR = -89998;	
	public static final int SOQOL_JNI_LIB_VERSION_ERROR = -89997;

	public static final int SOQOL_CONNECTION_CLOSED = -89989;
	public static final int SOQOL_STATEMENT_CLOSED = -89988;
	public static final int SOQOL_RESULTSET_CLOSED = -89987;
	public static final int SOQOL_NO_RESULTSET = -89986;
		
	public static final int SOQOL_PARAMETER_INDEX = -89899;
	public static final int SOQOL_COLUMN_INDEX = -89898;
	public static final int SOQOL_COLUMN_LABEL = -89897;
	public static final int SOQOL_COLUMN_CLASS_NAME = -89799;
	public static final int SOQOL_JNI_TYPE_CONVERSION = -89798;
	public static final int SOQOL_UNWRAP_CONVERSION = -89797;
	public static final int SOQOL_TYPE_CONVERSION = -89796;
	public static final int SOQOL_BIND_PARAM_TYPE = -89795;
	public static final int SOQOL_PARAM_CLASS_NAME = -89794;
		
	public static final int SOQOL_LOB_READ_WRITE = -89699;
	
	public static final int SOQOL_UNNAMED_SAVEPOINT = -89599;
	public static final int SOQOL_NAMED_SAVEPOINT = -89598;
	public static final int SOQOL_WRONG_SAVEPOINT = -89597;
	public static final int SOQOL_CONNECTION_AUTOCOMMIT = -89596;
	
	public static final int SOQOL_BATCH_EXECUTE = -89499;
	
	public static final int SOQOL_ESCAPE_SYNTAX_ERROR = -87999;
	public static final int SOQOL_ESCAPE_SYNTAX_ENABLE_ERROR = -87998;
		
	/**
	 * These codes sit outside the -90000 to -87998 band. Except -20022, they are listed in
	 * driverErrorSet and so are treated as driver errors.
	 */
	public static final int SOQOL_SERVER_CLOSED = -23038;
	public static final int SOQOL_STATEMENT_CLOSE = -23014;
	public static final int SOQOL_ERR_DATA_TRUNCATED = -20022;		
	public static final int SOQOL_CONNECTION_CANCELED = -24150;
		
	/**
	 * Enum defines driver's supported error messages
	 */
	public static enum ErrorMessage {
		ERR_LOAD_LIBRARY("HY000", "JDBC jni library load failed."),
		ERR_READ_LIBRARY_NAME("HY000", "JDBC jni library name read failed."),
		ERR_LIBRARY_VERSION("HY000", "JDBC jni library version mismatched."),
		
		ERR_OPEN_CONNECTION("HY000", "Connection open failed."),
		ERR_CLOSE_CONNECTION("HY000", "Connection close failed."),
		ERR_COMMIT_CONNECTION("HY000", "Connection commit failed."),
		ERR_ROLLBACK_CONNECTION("HY000", "Connection rollback failed."),
		ERR_SERVER_CLOSED("HY000", "Server closed."),
		ERR_CONNECTION_CLOSED("HY000", "Connection closed."),
		
		ERR_STATEMENT_CLOSED("HY000", "Statement closed."),
		ERR_RESULTSET_CLOSED("HY000", "Resultset closed."),
		
		ERR_OPEN_STATEMENT("HY000", "Statement open failed."),
		ERR_CLOSE_STATEMENT("HY000", "Statement close failed."),
		ERR_TRANSLATE_STATEMENT("HY000", "Statement translate failed."),
		ERR_EXECUTE_STATEMENT("HY000", "Statement execute failed."),
		ERR_EXECUTE_BATCH("HY000", "Batch execute failed."),
		ERR_PREPARE_BATCH("HY000", "Batch prepare failed."),
		
		ERR_GET_RESULTSET("HY000", "ResultSet failed."),
		ERR_GET_RESULTSET_DATA("HY000", "ResultSet get data failed."),
		ERR_GET_OUTPARAM("HY000", "Statement out param failed."),
		ERR_NO_RESULTSET("HY000", "Statement did not return ResultSet."),				

		ERR_BIND_PARAMETERS("HY000", "Statement params bind failed."),
		
		ERR_PARAMETER_INDEX("HY000", "Wrong param index."),
		ERR_COLUMN_INDEX("HY000", "Wrong column index."),
		ERR_COLUMN_LABEL("HY000", "Wrong column label."),
		ERR_COLUMN_CLASS_NAME("HY000", "Wrong column class name."),
		ERR_PARAM_CLASS_NAME("HY000", "Wrong param class name."),
		ERR_TYPE_CONVERSION("HY000", "Type conversion error."),		
		ERR_JNI_TYPE_CONVERSION("HY000", "Wrong parameters quantity or type."),
		ERR_BIND_PARAM_TYPE("HY000", "Wrong bind param type."),
		ERR_UNWRAP_CONVERSION("HY000", "Unwrap error."),
		

		ERR_LOB_READ_WRITE("HY000", "LOB data read/write failed."),
		

		ERR_ESCAPE_SYNTAX("HY000", "JDBC Escape Syntax error."),		
		
		ERR_NAMED_SAVEPOINT("HY000", "Named savepoint has no id."),
		ERR_UNNAMED_SAVEPOINT("HY000", "Unnamed savepoint has no name."),
		ERR_WRONG_SAVEPOINT("HY000", "Wrong savepoint."),
		ERR_CONNECTION_AUTOCOMMIT("HY000", "Connection is set to autocommit mode."),
		
		/**
		 * This constant shares its name with the int code -87998 but is a separate value and is
		 * not in driverErrorMessages.
		 */
		SOQOL_ESCAPE_SYNTAX_ENABLE_ERROR("HY000", "JDBC Escape Syntax enable error."),
		
		ERR_CONNECTION_CANCELED("HY000", "Connection is canceled"),
				
		/**
		 * Fallback entry; it is the only constant whose state is not "HY000".
		 */
		NO_MESSAGE("HY999", "No message error.");
								
		/**
		 * SQL State
		 */
		private String sqlState;

		/**
		 * SQL Message
		 */
		private String message;
		
		/**
		 * Constructor
		 * 
		 * @param sqlState  SQL State
		 * @param message   SQL message
		 */
		private ErrorMessage(String sqlState, String message) {
			this.sqlState = sqlState;
			this.message  = message;
		}
		
		/*
		 * SQL State getter 
		 */
		public String getSqlState() {
			return sqlState;
		}

		/*
		 * message getter
		 */
		public String getMessage() {
			return message;
		}
		
	} // end ErrorMessage

	/**
	 * Error codes list
	 */	
	private static Set<Integer> driverErrorSet = new HashSet<>(
			Arrays.asList(	SOQOL_JNI_LOAD_ERROR,
			SOQOL_CONNECTION_CLOSED, SOQOL_STATEMENT_CLOSED, SOQOL_STATEMENT_CLOSE,
			SOQOL_RESULTSET_CLOSED, SOQOL_SERVER_CLOSED,
			SOQOL_PARAMETER_INDEX, SOQOL_COLUMN_INDEX, SOQOL_COLUMN_LABEL, SOQOL_NO_RESULTSET,
			SOQOL_COLUMN_CLASS_NAME, SOQOL_TYPE_CONVERSION, SOQOL_JNI_TYPE_CONVERSION, SOQOL_LOB_READ_WRITE, SOQOL_BIND_PARAM_TYPE,
			SOQOL_ESCAPE_SYNTAX_ERROR, SOQOL_CONNECTION_AUTOCOMMIT, SOQOL_WRONG_SAVEPOINT, SOQOL_NAMED_SAVEPOINT, SOQOL_UNNAMED_SAVEPOINT,
			SOQOL_BATCH_EXECUTE, SOQOL_CONNECTION_CANCELED));
	
	
	/**
	 * Error code to error message map
	 */
	private static Map<Integer, ErrorMessage> driverErrorMessages = new HashMap<>();
	
	static {
		// The keys put here are the same codes as in driverErrorSet. Adding a code to one but not
		// the other changes either the message lookup or whether holder text is appended.
		driverErrorMessages.put(SOQOL_JNI_LOAD_ERROR, ErrorMessage.ERR_LOAD_LIBRARY);
		driverErrorMessages.put(SOQOL_CONNECTION_CLOSED, ErrorMessage.ERR_CONNECTION_CLOSED);
		driverErrorMessages.put(SOQOL_STATEMENT_CLOSED, ErrorMessage.ERR_STATEMENT_CLOSED);
		// Two codes, -89988 and -23014, map to the same "Statement closed." message.
		driverErrorMessages.put(SOQOL_STATEMENT_CLOSE, ErrorMessage.ERR_STATEMENT_CLOSED);
		driverErrorMessages.put(SOQOL_RESULTSET_CLOSED, ErrorMessage.ERR_RESULTSET_CLOSED);
		driverErrorMessages.put(SOQOL_SERVER_CLOSED, ErrorMessage.ERR_SERVER_CLOSED);
		
		driverErrorMessages.put(SOQOL_PARAMETER_INDEX, ErrorMessage.ERR_PARAMETER_INDEX);
		driverErrorMessages.put(SOQOL_COLUMN_INDEX, ErrorMessage.ERR_COLUMN_INDEX);
		driverErrorMessages.put(SOQOL_COLUMN_LABEL, ErrorMessage.ERR_COLUMN_LABEL);
		driverErrorMessages.put(SOQOL_NO_RESULTSET, ErrorMessage.ERR_NO_RESULTSET);
				
		driverErrorMessages.put(SOQOL_COLUMN_CLASS_NAME, ErrorMessage.ERR_COLUMN_CLASS_NAME);
		driverErrorMessages.put(SOQOL_TYPE_CONVERSION, ErrorMessage.ERR_TYPE_CONVERSION);
		driverErrorMessages.put(SOQOL_JNI_TYPE_CONVERSION, ErrorMessage.ERR_JNI_TYPE_CONVERSION);		
		
		driverErrorMessages.put(SOQOL_LOB_READ_WRITE, ErrorMessage.ERR_LOB_READ_WRITE);

		driverErrorMessages.put(SOQOL_BIND_PARAM_TYPE, ErrorMessage.ERR_BIND_PARAM_TYPE);
		
		driverErrorMessages.put(SOQOL_ESCAPE_SYNTAX_ERROR, ErrorMessage.ERR_ESCAPE_SYNTAX);
		
		driverErrorMessages.put(SOQOL_CONNECTION_AUTOCOMMIT, ErrorMessage.ERR_CONNECTION_AUTOCOMMIT);
		driverErrorMessages.put(SOQOL_WRONG_SAVEPOINT, ErrorMessage.ERR_WRONG_SAVEPOINT);
		driverErrorMessages.put(SOQOL_NAMED_SAVEPOINT, ErrorMessage.ERR_NAMED_SAVEPOINT);
		driverErrorMessages.put(SOQOL_UNNAMED_SAVEPOINT, ErrorMessage.ERR_UNNAMED_SAVEPOINT);
		
		driverErrorMessages.put(SOQOL_BATCH_EXECUTE, ErrorMessage.ERR_EXECUTE_BATCH);

		driverErrorMessages.put(SOQOL_CONNECTION_CANCELED, ErrorMessage.ERR_CONNECTION_CANCELED);
		
	}
	
	/**
	 * Get error message object. If no found, return ErrorMessage.NO_MESSAGE.
	 * 
	 * @param sqlCode  error code
	 * @return         message
	 */
	public static ErrorMessage getDriverErrorMessage(int sqlCode) {
		// Unmapped codes fall back to NO_MESSAGE, including -90000 and the library name and
		// version codes.
		return driverErrorMessages.getOrDefault(sqlCode, ErrorMessage.NO_MESSAGE);
	}
	
	/**
	 * Checks that error code is driver error code (means driver and JNI interface error)
	 * 
	 * @param sqlCode error code
	 * @return        true = error code is JDBC, false otherwise
	 */
	public static boolean isDriverErrorMessage(int sqlCode) {
		// Codes below -90000 always count as driver codes; -90000 itself does not. Above it, only
		// members of driverErrorSet count, so -89998, -89997, -89797, -89794, -87998 and -20022
		// return false, while -23038, -23014 and -24150 return true despite lying outside the
		// band.
		return sqlCode < SOQOL_JNI_DRIVER_ERROR || driverErrorSet.contains(sqlCode);
	}
			
	/**
	 * Check nativeCode and throws SQLException if error
	 * 
	 * @param nativeCode  native code
	 * @param errorMessage  enum value of error type
	 * @param handleHolder holder whose class name is added to the message
	 * @param errorHolder error structure to extract message from
	 */
	public static void checkAndThrowException(int nativeCode, ErrorMessage errorMessage, SOQOLHandleHolder handleHolder, SOQOLErrorHolder errorHolder) throws SQLException {
		// The cast makes the varargs array itself null rather than an array holding one null; the
		// overload accepts either.
		checkAndThrowException(nativeCode, errorMessage, handleHolder, errorHolder, (String[]) null);		
	}
		
	/**
	 * Checks nativeCode and if &lt; 0 throws SQLException
	 * 
	 * @param nativeCode error code
	 * @param errorMessage error message
	 * @param handleHolder holder whose class name is added to the message
	 * @param errorHolder accessor to error holder to extract message
	 * @param auxMessages additional message
	 * @throws SQLException driver exception as is
	 */
	public static void checkAndThrowException(int nativeCode, ErrorMessage errorMessage, SOQOLHandleHolder handleHolder, SOQOLErrorHolder errorHolder, String... auxMessages) throws SQLException {
		// Zero and positive codes mean success and return without throwing.
		if (nativeCode >= 0) return;
		
		// The error holder's text is added only for non-driver codes; driver codes carry just the
		// enum message plus class name and aux texts.
		if (errorHolder != null && errorHolder.hasError() && !isDriverErrorMessage(nativeCode)) {			
			// Parts go in this order: handle class name, holder message, then aux messages. Null
			// or blank parts are dropped, so a null handleHolder adds nothing.
			throwException(nativeCode, errorMessage, Stream.concat(Stream.concat(Stream.of(handleHolder != null ? handleHolder.getClass().getName() : ""), Stream.of(errorHolder.getMessage())), auxMessages != null ? Stream.of(auxMessages) : Stream.empty()).filter(Objects::nonNull).filter(s -> !s.trim().isEmpty()).toArray(String[]::new));
		} else {
			throwException(nativeCode, errorMessage, Stream.concat(Stream.of(handleHolder != null ? handleHolder.getClass().getName() : ""), auxMessages != null ? Stream.of(auxMessages) : Stream.empty()).filter(Objects::nonNull).filter(s -> !s.trim().isEmpty()).toArray(String[]::new));
		}
		
	}
	
	/**
	 * Throws SQLException round original native error and log
	 * 
	 * @param nativeCode    native code
	 * @param message       nativeErrorMessage (text)
	 * @param auxMessages auxiliary error messages to concat
	 * @throws SQLException JDBC exception (description message, sqlState and vendor error code)
	 */
	public static void throwException(int nativeCode, ErrorMessage message, String... auxMessages) throws SQLException {
		
		// A null message falls back to NO_MESSAGE, so the state becomes "HY999".
		if (message == null) {
			message = ErrorMessage.NO_MESSAGE;
		}
		
		String exceptionMessage = prepareErrorMessage(nativeCode, message, auxMessages);
				
		// Always throws. The native code becomes the vendor code, and SQL state comes from the
		// enum.
		throw new SQLException(exceptionMessage, message.getSqlState(), nativeCode);
	}
	
	/**
	 * Throws BatchUpdateException round original native error, update counts of the batch and log
	 * 
	 * @param nativeCode    native code
	 * @param message       nativeErrorMessage (text)
	 * @param modCount 		array of update counts in batch
	 * @param auxMessages 	auxiliary error messages to concat
	 * @throws SQLException JDBC exception (description message, sqlState and vendor error code)
	 */
	public static void throwBatchException(int nativeCode, ErrorMessage message, int [] modCount, String... auxMessages) throws SQLException {
		
		if (message == null) {
			message = ErrorMessage.NO_MESSAGE;
		}
		
		String exceptionMessage = prepareErrorMessage(nativeCode, message, auxMessages);
				
		// modCount goes to BatchUpdateException as its update counts, unchanged.
		throw new BatchUpdateException(exceptionMessage, message.getSqlState(), nativeCode, modCount);
	}
	
	/**
	 * Compose error message from code, tag and text
	 * 
	 * @param nativeCode   error code
	 * @param nativeTag    handler tag
	 * @param text         error message text
	 * @return             composed message
	 */
	public static String composeErrorMessage(int nativeCode, long nativeTag, String text) {
		StringBuilder builder = new StringBuilder();
		
		// Example: code -1, tag 7, null text gives [code:-1, tag:7, text:""].
		builder.append("[code:"); builder.append(nativeCode); builder.append(", tag:"); builder.append(nativeTag);
		builder.append(", text:\"");
		builder.append(text != null ? text : "");
		builder.append("\"]");
		
		return builder.toString();
	}
	
	/**
	 * Concat error messages in one string
	 * 
	 * @param mainMessage  main message at the beginning
	 * @param messageToAdd text to end
	 * @return resulted message
	 */
	public static String concatErrorMessage(String mainMessage, String messageToAdd) {
		StringBuilder builder = new StringBuilder();
		
		// Example: ("a", "b") gives "[a]; b". A null or empty main message yields messageToAdd
		// alone, and a null messageToAdd is appended as "null".
		if (mainMessage != null && !mainMessage.isEmpty()) {		
			builder.append("["); builder.append(mainMessage); builder.append("]; ");
		}
		
		builder.append(messageToAdd);
		
		return builder.toString();
	}
	
	/**
	 * Compose exception message and logs.
	 * 
	 * @param nativeCode   native code
	 * @param message      error message
	 * @param auxMessages auxiliary error messages to concat
	 * @return             composed error
	 */
	private static String prepareErrorMessage(int nativeCode, ErrorMessage message, String... auxMessages) {
		
		String auxMessage = "";
		
		if (auxMessages != null) {
			
			for (String str: auxMessages) {
				if (str != null && !str.trim().isEmpty()) {
					// Aux texts are joined with "; ", skipping null and whitespace-only entries.
					auxMessage += (!auxMessage.isEmpty() ? "; ": "") + str;
				}
			}
		}
		
		// Example: code -89988 with aux {"a", " ", "b"} gives "Statement closed. // code:-89988//
		// [a; b]". With no usable aux text the result ends at "//".
		String exceptionMessage = 
				message.getMessage() + " // code:" + nativeCode + "//" +
				(auxMessage != null && !auxMessage.trim().isEmpty() ? " [" + auxMessage + "]" : "");
		
		// Every exception built by throwException or throwBatchException is logged at severe level
		// before it is thrown.
		SOQOLLogging.severe(exceptionMessage);
		
		return exceptionMessage;
	}
	
}
