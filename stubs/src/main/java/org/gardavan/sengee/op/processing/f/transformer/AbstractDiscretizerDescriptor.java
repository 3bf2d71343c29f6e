// Stand-in for the maker's AbstractDiscretizerDescriptor of the processing operators: only the members this project calls.
package org.gardavan.sengee.op.processing.f.transformer;

/**
 * The same output column set as the discretizers' descriptor
 * (org.gardavan.sengee.op.algor.discretization.AbstractDiscretizerDescriptor).
 */
public abstract class AbstractDiscretizerDescriptor
        extends org.gardavan.sengee.op.algor.discretization.AbstractDiscretizerDescriptor {
}
