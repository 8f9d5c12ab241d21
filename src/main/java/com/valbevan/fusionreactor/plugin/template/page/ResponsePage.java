package com.valbevan.fusionreactor.plugin.template.page;

import com.valbevan.fusionreactor.plugin.template.json.JsonElement;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Outcome of an action, {type:response,status,title,message[,stack]}: shown alone or on a page.
 */
public class ResponsePage extends JsonElement {

	/** The status shown; its lower-case name goes to the JSON. */
	public enum ResponseType {
		Success, Error, Info, Exception
	}

	private final ResponseType responseType;
	private final String message;

	/** An info message. */
	public ResponsePage( String message ) {
		this( "", message, ResponseType.Info );
	}

	public ResponsePage( String title, String message, ResponseType responseType ) {
		this.responseType = responseType;
		this.message = message;
		set( "type", "response" );
		set( "status", responseType.name().toLowerCase() );
		set( "title", title );
		set( "message", message );
	}

	public static ResponsePage successResponse( String message ) {
		return new ResponsePage( "Success", message, ResponseType.Success );
	}

	public static ResponsePage errorResponse( String message ) {
		return errorResponse( "Error", message );
	}

	public static ResponsePage errorResponse( String title, String message ) {
		return new ResponsePage( title, message, ResponseType.Error );
	}

	/** The exception's class as title, its message, and its stack trace. */
	public static ResponsePage exceptionResponse( Throwable t ) {
		ResponsePage page = new ResponsePage( t.getClass().getName(), t.getMessage(), ResponseType.Exception );
		StringWriter stack = new StringWriter();
		t.printStackTrace( new PrintWriter( stack ) );
		page.set( "stack", stack.toString() );
		return page;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return responseType == ResponseType.Success;
	}
}
