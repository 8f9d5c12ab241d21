/*
 * Reindents compact JSON when read, scanning the written text once while counting nesting depth
 * and tracking whether it is inside a string literal.
 */
package com.valbevan.fusionreactor.toolkit;

import java.io.StringWriter;

/**
 * A StringWriter for compact JSON whose toString gives it indented, two spaces a level.
 */
public class JSonPrettyStringWriter extends StringWriter {

	@Override
	public String toString() {
		String json = super.toString();
		StringBuilder out = new StringBuilder();
		int depth = 0;
		boolean inString = false;
		for ( int i = 0; i < json.length(); i++ ) {
			char c = json.charAt( i );
			// Inside a string every character is copied as it is; a backslash also copies the next
			// character, so an escaped quote does not end the string.
			if ( inString ) {
				out.append( c );
				if ( c == '\\' && i + 1 < json.length() ) {
					out.append( json.charAt( ++i ) );
				} else if ( c == '"' ) {
					inString = false;
				}
			} else if ( c == '{' || c == '[' ) {
				out.append( c );
				// E.g. {"a":[1]} gives five lines: "{", two spaces then "a": [, four spaces then
				// 1, two spaces then ], and "}"; an empty {} spans three lines with an indented
				// blank middle.
				newLine( out, ++depth );
			} else if ( c == '}' || c == ']' ) {
				newLine( out, --depth );
				out.append( c );
			} else if ( c == ',' ) {
				out.append( c );
				newLine( out, depth );
			} else if ( c == ':' ) {
				out.append( ": " );
			} else if ( !Character.isWhitespace( c ) ) {
				inString = c == '"';
				out.append( c );
			}
		}
		return out.toString();
	}

	private static void newLine( StringBuilder out, int depth ) {
		out.append( '\n' );
		for ( int i = 0; i < depth; i++ ) {
			out.append( "  " );
		}
	}
}
