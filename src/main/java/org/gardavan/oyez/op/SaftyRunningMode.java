/*
 * Three running modes, NONE, AUTO and MANUAL, returned by EngineContext.getRunningMode.
 */
package org.gardavan.oyez.op;

public enum SaftyRunningMode {
    NONE, AUTO, MANUAL
}
