package com.valbevan.fusionreactor.plugin.template.page.controls;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

/**
 * A page control or field that the client can wire to one of its JavaScript functions.
 */
public interface IControl extends IJson {

	/** Icons the client knows. */
	enum Icon {
		copy, edit, trash, lock, graph, reload, log, arrowUp, fork, remove
	}

	/** Input checks the client knows, sent by name. */
	enum Validation {
		isNotZero, isNotWhiteSpace, isRequired, isUrl, isEmail, isPortOptional, isPort, isBasicString, isNotFRAM,
		isBetween1and200, doesNotBeginWithWhiteSpace, isPositiveInteger, isComputerNameOrIp, isIntegerRangeList,
		isPackageList, isNumberBetween0and1
	}

	/** Question the user must confirm before the event runs. */
	void setConfirmation( String confirmation );

	/** The client function run on use, with its extra arguments. */
	void setEventFunction( String function, String... args );
}
