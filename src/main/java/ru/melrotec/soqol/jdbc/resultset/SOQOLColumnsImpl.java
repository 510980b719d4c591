/*
 * Gives out the per-column data objects for one result set, creating each on first request and
 * caching it by index, and maps column labels to indexes. Both lookups go through the result set
 * metadata and raise the driver's column-index or column-label error when the column is unknown.
 */
package ru.melrotec.soqol.jdbc.resultset;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.melrotec.soqol.jdbc.api.SOQOLColumnData;
import ru.melrotec.soqol.jdbc.api.SOQOLColumnMetaData;
import ru.melrotec.soqol.jdbc.api.SOQOLColumns;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.api.SOQOLResultSet;
import ru.melrotec.soqol.jdbc.api.SOQOLResultSetMetaData;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_COLUMN_INDEX;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_COLUMN_LABEL;

public class SOQOLColumnsImpl implements SOQOLColumns {

	private final SOQOLResultSetMetaData rsMetaData;
	/**
	 * Entries are never removed here, so repeated calls for the same index return the same object,
	 * which stays registered with the result set.
	 */
	private final Map<Integer, SOQOLColumnData> columnDataMap = new HashMap<>();
	private final SOQOLJDBCLib jdbcLibHolder;
	private SOQOLResultSet resultSet;

	public SOQOLColumnsImpl(final SOQOLJDBCLib jdbcLibHolder, final SOQOLResultSet resultSet,
							final SOQOLResultSetMetaData rsMetaData) {
		this.jdbcLibHolder = jdbcLibHolder;
		this.resultSet = resultSet;
		this.rsMetaData = rsMetaData;
	}

	@Override
	public SOQOLColumnData getColumnData(final int columnIdx) throws SQLException {
		SOQOLColumnData columnData = columnDataMap.get(columnIdx);
		if (columnData == null) {
			final SOQOLColumnMetaData soqolColumnMetaData = rsMetaData.getColumnMetaData(columnIdx);
			// A data object is created only for an index present in the metadata; the lookup is by
			// exact index, so 0 fails unless a column was put under 0.
			if (soqolColumnMetaData != null) {
				columnData = new SOQOLColumnDataImpl(jdbcLibHolder, resultSet, columnIdx, soqolColumnMetaData);
				columnDataMap.put(columnIdx, columnData);
			} else {
				SOQOLExceptionUtils.checkAndThrowException(
						SOQOL_COLUMN_INDEX, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_COLUMN_INDEX),
						null, null, "columnIdx:" + columnIdx);
			}
		}
		return columnData;
	}

	@Override
	public int getColumnIdxByLabel(final String columnLabel) throws SQLException {
		// The lookup ignores case because the metadata stores upper-cased names, so "Name" and
		// "NAME" give the same index.
		final SOQOLColumnMetaData columnMetaData = rsMetaData.getColumnMetaData(columnLabel);
		if (columnMetaData == null) {
			SOQOLExceptionUtils.checkAndThrowException(SOQOL_COLUMN_LABEL,
					SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_COLUMN_LABEL), null, null, "columnLabel:" + columnLabel);
		}
		// The index comes from the metadata object, the same value it was put under in the
		// metadata.
		return columnMetaData.getIdx();
	}

}
