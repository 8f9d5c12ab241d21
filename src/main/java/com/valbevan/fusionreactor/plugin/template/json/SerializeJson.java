/*
 * Turns values into compact JSON by recursive dispatch on their runtime type, and parses JSON with
 * a Parser that moves a single cursor, pos, through the text. JsonMap and JsonList are the
 * containers both directions produce; their toString calls back into toJSONString. deSerialize
 * asks the parser for one value and then requires that only whitespace remains, so any parse
 * failure comes out as IllegalArgumentException.
 */
package com.valbevan.fusionreactor.plugin.template.json;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON in the manner of json-simple: serialize gives a Map or List whose toString is compact JSON
 * (nulls written, nested maps, lists and IJson values written as JSON, not as strings);
 * deSerialize parses JSON text into such maps and lists, Strings, Longs, Doubles and Booleans.
 */
public final class SerializeJson {

	private SerializeJson() {
	}

	/** A map whose toString is its JSON. */
	private static final class JsonMap extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			// Printing or concatenating a parsed or serialized map yields its JSON instead of the
			// HashMap form.
			return toJSONString( this );
		}
	}

	/** A list whose toString is its JSON. */
	private static final class JsonList extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			return toJSONString( this );
		}
	}

	public static Map<String, Object> serialize( Map<?, ?> map ) {
		JsonMap result = new JsonMap();
		for ( Map.Entry<?, ?> entry : map.entrySet() ) {
			// Keys are turned into strings, so a null key becomes "null", and keys 1 and "1"
			// collide, with the later one winning. Values are kept as given.
			result.put( String.valueOf( entry.getKey() ), entry.getValue() );
		}
		return result;
	}

	public static List<Object> serialize( List<?> list ) {
		JsonList result = new JsonList();
		// A shallow copy: the elements themselves are shared.
		result.addAll( list );
		return result;
	}

	/**
	 * Parses JSON text; malformed text throws IllegalArgumentException.
	 */
	public static Object deSerialize( String text ) {
		Parser parser = new Parser( text );
		Object value = parser.value();
		parser.skipSpace();
		// After one value and any trailing whitespace, nothing may remain; "1 2" fails with
		// position 2.
		if ( parser.pos != text.length() ) {
			throw parser.error();
		}
		return value;
	}

	/**
	 * Parses JSON text; malformed or null text gives null.
	 */
	public static Object deSerializeJson( String text ) {
		try {
			return deSerialize( text );
		} catch ( RuntimeException e ) {
			return null;
		}
	}

	/**
	 * Compact JSON of any value.
	 */
	public static String toJSONString( Object value ) {
		StringBuilder sb = new StringBuilder();
		write( value, sb );
		return sb.toString();
	}

	private static void write( Object value, StringBuilder sb ) {
		if ( value == null ) {
			sb.append( "null" );
		} else if ( value instanceof IJson ) {
			sb.append( ((IJson) value).toJSONString() );
		} else if ( value instanceof Double || value instanceof Float ) {
			double d = ((Number) value).doubleValue();
			// JSON has no literal for NaN or Infinity, so they are written as null. Finite values
			// use Java's text, e.g. 1.0 gives "1.0".
			sb.append( Double.isNaN( d ) || Double.isInfinite( d ) ? "null" : value.toString() );
		} else if ( value instanceof Number || value instanceof Boolean ) {
			sb.append( value );
		} else if ( value instanceof Map ) {
			sb.append( '{' );
			boolean first = true;
			for ( Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet() ) {
				if ( !first ) {
					sb.append( ',' );
				}
				first = false;
				quote( String.valueOf( entry.getKey() ), sb );
				sb.append( ':' );
				write( entry.getValue(), sb );
			}
			sb.append( '}' );
		} else if ( value instanceof Collection ) {
			// Any Collection, Sets included, is written as an array in iteration order.
			writeArray( ((Collection<?>) value).toArray(), sb );
		} else if ( value.getClass().isArray() ) {
			// Primitive arrays cannot be cast to Object[], so they are copied with reflection,
			// which boxes each element; double[] {0.5, 0.5} gives [0.5,0.5].
			Object[] items = new Object[Array.getLength( value )];
			for ( int i = 0; i < items.length; i++ ) {
				items[i] = Array.get( value, i );
			}
			writeArray( items, sb );
		} else {
			// Anything else, such as an enum or a Date, is written as its toString in quotes.
			quote( value.toString(), sb );
		}
	}

	private static void writeArray( Object[] items, StringBuilder sb ) {
		sb.append( '[' );
		for ( int i = 0; i < items.length; i++ ) {
			if ( i > 0 ) {
				sb.append( ',' );
			}
			write( items[i], sb );
		}
		sb.append( ']' );
	}

	static void quote( String s, StringBuilder sb ) {
		sb.append( '"' );
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			switch ( c ) {
			case '"':
				sb.append( "\\\"" );
				break;
			case '\\':
				sb.append( "\\\\" );
				break;
			case '\n':
				sb.append( "\\n" );
				break;
			case '\r':
				sb.append( "\\r" );
				break;
			case '\t':
				sb.append( "\\t" );
				break;
			default:
				if ( c < 0x20 || c == '\u2028' || c == '\u2029' ) {
					sb.append( String.format( "\\u%04x", (int) c ) );
				} else {
					sb.append( c );
				}
			}
		}
		sb.append( '"' );
	}

	/** Recursive-descent JSON parser. */
	private static final class Parser {
		private final String text;
		/**
		 * Cursor into text, starting at 0. Every reader advances it, and error() reports it.
		 */
		private int pos;

		Parser( String text ) {
			if ( text == null ) {
				throw new IllegalArgumentException( "No JSON text" );
			}
			this.text = text;
		}

		IllegalArgumentException error() {
			return new IllegalArgumentException( "Malformed JSON at position " + pos );
		}

		void skipSpace() {
			while ( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) ) {
				pos++;
			}
		}

		/**
		 * Skips whitespace first. Running out of text here is an error, so truncated input such as
		 * "[1," fails.
		 */
		char peek() {
			skipSpace();
			if ( pos >= text.length() ) {
				throw error();
			}
			return text.charAt( pos );
		}

		void expect( char c ) {
			if ( peek() != c ) {
				throw error();
			}
			pos++;
		}

		Object value() {
			char c = peek();
			if ( c == '{' ) {
				pos++;
				JsonMap map = new JsonMap();
				// Handles {} directly, because the loop below needs at least one key.
				if ( peek() == '}' ) {
					pos++;
					return map;
				}
				do {
					if ( peek() != '"' ) {
						throw error();
					}
					String key = string();
					expect( ':' );
					// A repeated key keeps its last value.
					map.put( key, value() );
				} while ( next( '}' ) );
				return map;
			}
			if ( c == '[' ) {
				pos++;
				JsonList list = new JsonList();
				if ( peek() == ']' ) {
					pos++;
					return list;
				}
				do {
					list.add( value() );
				} while ( next( ']' ) );
				return list;
			}
			if ( c == '"' ) {
				return string();
			}
			// Literals are matched by prefix. Trailing letters, as in "truex", are caught later by
			// the end-of-text check or by next.
			if ( text.startsWith( "true", pos ) ) {
				pos += 4;
				return Boolean.TRUE;
			}
			if ( text.startsWith( "false", pos ) ) {
				pos += 5;
				return Boolean.FALSE;
			}
			if ( text.startsWith( "null", pos ) ) {
				pos += 4;
				return null;
			}
			// Anything else falls to number. An unknown character like 'x' leaves an empty
			// substring, which fails to parse and becomes an error.
			return number();
		}

		/** After an item: true at ',', false at the closing char. */
		boolean next( char close ) {
			char c = peek();
			pos++;
			if ( c == ',' ) {
				return true;
			}
			if ( c == close ) {
				return false;
			}
			// Steps back so the error points at the unexpected character itself.
			pos--;
			throw error();
		}

		String string() {
			// Skips the opening quote, which the caller has already checked.
			pos++;
			StringBuilder sb = new StringBuilder();
			while ( pos < text.length() ) {
				char c = text.charAt( pos++ );
				if ( c == '"' ) {
					return sb.toString();
				}
				if ( c != '\\' ) {
					sb.append( c );
					continue;
				}
				if ( pos >= text.length() ) {
					// A backslash as the last character leaves the loop and reaches the error
					// below.
					break;
				}
				char e = text.charAt( pos++ );
				switch ( e ) {
				case 'b':
					sb.append( '\b' );
					break;
				case 'f':
					sb.append( '\f' );
					break;
				case 'n':
					sb.append( '\n' );
					break;
				case 'r':
					sb.append( '\r' );
					break;
				case 't':
					sb.append( '\t' );
					break;
				case 'u':
					if ( pos + 4 > text.length() ) {
						throw error();
					}
					try {
						// Four hex digits become one char, e.g. "0041" gives 'A'.
						sb.append( (char) Integer.parseInt( text.substring( pos, pos + 4 ), 16 ) );
					} catch ( NumberFormatException nfe ) {
						throw error();
					}
					pos += 4;
					break;
				default:
					// Other escapes, such as \" \\ and \/, stand for the character itself.
					sb.append( e );
				}
			}
			// Reached when the text ends before a closing quote.
			throw error();
		}

		Object number() {
			int start = pos;
			while ( pos < text.length() && "+-0123456789.eE".indexOf( text.charAt( pos ) ) >= 0 ) {
				pos++;
			}
			String num = text.substring( start, pos );
			try {
				// Without '.', 'e' or 'E' the result is a Long: "42" gives 42L, while "4.2e1"
				// gives the Double 42.0. A value too big for a Long fails instead of becoming a
				// Double.
				if ( num.indexOf( '.' ) < 0 && num.indexOf( 'e' ) < 0 && num.indexOf( 'E' ) < 0 ) {
					return Long.valueOf( num );
				}
				return Double.valueOf( num );
			} catch ( NumberFormatException nfe ) {
				// The cursor is reset so the error points at the start of the number.
				pos = start;
				throw error();
			}
		}
	}
}
