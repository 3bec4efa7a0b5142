/*
 * MyBatis calls setNonNullParameter to bind a DateTime as a Timestamp. It calls the three
 * getNullableResult overloads to read one back by column name, column index or callable-statement
 * parameter, and each of them goes through toDateTime.
 */
package com.core.cbx.security.session.mapper;

import com.core.cbx.common.type.DateTime;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Maps a DateTime to a TIMESTAMP column and back (used by SessionInfoMapper.xml).
 */
public class DateTimeTypeHandler extends BaseTypeHandler<DateTime> {

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, DateTime value, JdbcType jdbcType)
			throws SQLException {
		// Timestamp.valueOf keeps the local date and time fields as they are, so the column holds
		// the same wall-clock time as the DateTime.
		ps.setTimestamp(i, Timestamp.valueOf(value.toLocalDateTime()));
	}

	@Override
	public DateTime getNullableResult(ResultSet rs, String column) throws SQLException {
		return toDateTime(rs.getTimestamp(column));
	}

	@Override
	public DateTime getNullableResult(ResultSet rs, int index) throws SQLException {
		return toDateTime(rs.getTimestamp(index));
	}

	@Override
	public DateTime getNullableResult(CallableStatement cs, int index) throws SQLException {
		return toDateTime(cs.getTimestamp(index));
	}

	private static DateTime toDateTime(Timestamp ts) {
		// A SQL NULL reads as a null Timestamp and is returned as a null DateTime.
		return ts == null ? null : new DateTime(ts.toLocalDateTime());
	}
}
