package com.valbevan.fusionreactor.plugin.template.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Escaping, rounding and date/size formatting for the pages. Formats are created per call, as
 * they are not thread-safe.
 */
public final class Formatter {

	private Formatter() {
	}

	public static String htmlEscape( String s ) {
		if ( s == null ) {
			return null;
		}
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" );
	}

	/** Escapes for a JavaScript string literal, either quote style. */
	public static String jsEscape( String s ) {
		if ( s == null ) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for ( char c : s.toCharArray() ) {
			switch ( c ) {
			case '\\':
			case '\'':
			case '"':
				sb.append( '\\' ).append( c );
				break;
			case '\n':
				sb.append( "\\n" );
				break;
			case '\r':
				sb.append( "\\r" );
				break;
			default:
				if ( c < 0x20 || c == '<' || c == '>' ) {
					sb.append( String.format( "\\u%04x", (int) c ) );
				} else {
					sb.append( c );
				}
			}
		}
		return sb.toString();
	}

	/** URL-decodes as UTF-8; a value that does not decode is returned as given. */
	public static String urlUnEscape( String s ) {
		try {
			return URLDecoder.decode( s, "UTF-8" );
		} catch ( UnsupportedEncodingException | IllegalArgumentException e ) {
			return s;
		}
	}

	/** At most two decimals: "3.14159" gives "3.14", "2.0" gives "2". Non-numbers are returned as given. */
	public static String round( String value ) {
		try {
			return round( Double.parseDouble( value ) );
		} catch ( NumberFormatException | NullPointerException e ) {
			return value;
		}
	}

	public static String round( double value ) {
		return new DecimalFormat( "0.##", DecimalFormatSymbols.getInstance( Locale.US ) ).format( value );
	}

	/** Fresh "yyyy-MM-dd" format. */
	public static DateFormat getIsoDateFormat() {
		return new SimpleDateFormat( "yyyy-MM-dd" );
	}

	public static DateFormat getShortTimeFormat() {
		return new SimpleDateFormat( "HH:mm:ss" );
	}

	public static DateFormat getShortDateTimeFormat() {
		return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	}

	/** Full date, e.g. "Monday, 3 June 2024". */
	public static String formatDate( Date date ) {
		return new SimpleDateFormat( "EEEE, d MMMM yyyy", Locale.US ).format( date );
	}

	public static String formatTime( Date date ) {
		return getShortTimeFormat().format( date );
	}

	/** Two-decimal megabyte figures. */
	public static NumberFormat getMbFormatter() {
		return new DecimalFormat( "#,##0.00", DecimalFormatSymbols.getInstance( Locale.US ) );
	}

	public static String formatMB( long bytes ) {
		return getMbFormatter().format( bytes / 1048576.0 ) + " MB";
	}

	public static String formatBytes( long bytes ) {
		return new DecimalFormat( "#,##0", DecimalFormatSymbols.getInstance( Locale.US ) ).format( bytes ) + " bytes";
	}

	/** e.g. "2 days, 3 hours, 4 minutes". */
	public static String formatLongAsUpTimeString( long millis ) {
		long minutes = millis / 60000;
		long days = minutes / 1440;
		long hours = minutes / 60 % 24;
		return days + (days == 1 ? " day, " : " days, ") + hours + (hours == 1 ? " hour, " : " hours, ") + minutes % 60
				+ (minutes % 60 == 1 ? " minute" : " minutes");
	}
}
