/*
 * Checked exception that carries only a message, so callers must catch it or declare it.
 */
package com.brabevel.db;

public class DBNotInitializeException extends Exception{

	public DBNotInitializeException(String msg){
		super(msg);
	}
	
	private static final long serialVersionUID = 5502128780973894350L;

}
