/*
 * A checked exception that carries only a message string and adds no state of its own.
 */
package com.brivotro.smartweb.directupdate.exception;

public class PluginNotInitializedException extends Exception {

	public PluginNotInitializedException(String string) {
		super(string);
	}

}
