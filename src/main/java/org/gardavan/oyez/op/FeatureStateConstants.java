/*
 * Empty abstract class: it holds no constants or methods and cannot be instantiated.
 */
package org.gardavan.oyez.op;

public abstract class FeatureStateConstants {

}
