/*
 * Column names for source and target operator identifiers.
 */
package org.gardavan.oyez.op;

public abstract class OyezOperatorConstants
{
  public static final String COLN_FROM_OP_ID = "fromOpId";
  public static final String COLN_TO_OP_ID = "toOpId";
}
