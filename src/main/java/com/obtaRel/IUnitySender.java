/*
 * Callback that sends a string message to a named object's function.
 */
package com.obtaRel;

public interface IUnitySender {
	void CallUnity( String objName, String funcName, String message );
}
