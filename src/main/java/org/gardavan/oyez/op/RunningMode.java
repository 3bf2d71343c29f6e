/*
 * Enumerates two running modes, SERIAL and PARALLEL, with no behaviour of their own.
 */
package org.gardavan.oyez.op;

public enum RunningMode {
	SERIAL, PARALLEL;
}
