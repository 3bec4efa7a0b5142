package com.core.cbx.common.type;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.TimeZone;

/**
 * A date and time without a zone, as stored in entity fields.
 */
public class DateTime implements Serializable, Comparable<DateTime> {

	private static final long serialVersionUID = 1L;

	/** Patterns tried, in order, when parsing without a format. */
	private static final String[] DEFAULT_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

	private final LocalDateTime value;

	public DateTime(LocalDateTime value) {
		this.value = value;
	}

	/**
	 * @param millis milliseconds since the epoch, read in the default time zone
	 */
	public DateTime(long millis) {
		// The same millis give different local times under different default zones.
		this(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), TimeZone.getDefault().toZoneId()));
	}

	public DateTime(Integer year, Integer month, Integer day, Integer hour, Integer minute, Integer second) {
		// A null hour, minute or second counts as 0; a null year, month or day throws
		// NullPointerException on unboxing.
		this(LocalDateTime.of(year, month, day, nz(hour), nz(minute), nz(second)));
	}

	public static DateTime now() {
		// Cut to milliseconds, the finest precision toString() prints.
		return new DateTime(LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS));
	}

	/**
	 * Parses text in the given java.time pattern, or in one of the ISO-like default patterns when
	 * the format is null; a pattern without time fields gives the start of the day.
	 *
	 * @throws IllegalArgumentException when the text does not match
	 */
	public static DateTime parseToDateTime(String text, String format) {
		// A given format is tried alone, with no fallback to the defaults.
		String[] formats = format == null ? DEFAULT_FORMATS : new String[] {format};
		for (String f : formats) {
			try {
				// The whole trimmed text must match the pattern; null text throws
				// NullPointerException.
				TemporalAccessor t = DateTimeFormatter.ofPattern(f).parseBest(text.trim(), LocalDateTime::from,
						LocalDate::from);
				// A date-only match becomes midnight of that day.
				return new DateTime(t instanceof LocalDate ? ((LocalDate) t).atStartOfDay() : (LocalDateTime) t);
			} catch (DateTimeParseException e) {
				// try the next pattern
			}
		}
		throw new IllegalArgumentException("Unparseable date: " + text + " (format " + format + ")");
	}

	public DateTime plusDays(Integer days) {
		return new DateTime(value.plusDays(days));
	}

	public long getMilliseconds(TimeZone zone) {
		return value.atZone(zone.toZoneId()).toInstant().toEpochMilli();
	}

	public LocalDateTime toLocalDateTime() {
		return value;
	}

	public int compareTo(DateTime other) {
		return value.compareTo(other.value);
	}

	@Override
	public boolean equals(Object o) {
		// Compares the local values only; no time zone plays a part.
		return o instanceof DateTime && value.equals(((DateTime) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	/**
	 * @return the text in the pattern yyyy-MM-dd HH:mm:ss, with milliseconds when there are any
	 */
	@Override
	public String toString() {
		// Uses DEFAULT_FORMATS by index: 1 without milliseconds when nanos are zero, 0 with them.
		// Reordering that array changes this output.
		return value.format(DateTimeFormatter.ofPattern(DEFAULT_FORMATS[value.getNano() == 0 ? 1 : 0]));
	}

	private static int nz(Integer i) {
		return i == null ? 0 : i;
	}
}
