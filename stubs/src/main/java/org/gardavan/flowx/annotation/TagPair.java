// Stand-in for the maker's TagPair: only the members this project calls.
package org.gardavan.flowx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A name/value tag on an operator definition.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TagPair {
    String name();

    String value();
}
