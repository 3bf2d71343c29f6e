/*
 * Enum of three conditions, SUCCESS, FAILURE and ANY, with no fields or methods.
 */
package org.gardavan.oyez.op;

public enum StateActivationCondition {
    SUCCESS, FAILURE, ANY
}
