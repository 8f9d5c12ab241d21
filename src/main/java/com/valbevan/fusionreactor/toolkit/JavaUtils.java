package com.valbevan.fusionreactor.toolkit;

/**
 * Checks of the running Java version by class-file version (50 = Java 6, 51 = Java 7).
 */
public final class JavaUtils {

	private JavaUtils() {
	}

	/** True when the JVM's class-file version is above the given one. */
	public static boolean isGtJava( int classVersion ) {
		return Double.parseDouble( System.getProperty( "java.class.version", "0" ) ) > classVersion;
	}

	public static boolean isPreJava7() {
		return !isGtJava( 50 );
	}
}
