// Stand-in for the maker's Port: only the members this project calls.
package org.gardavan.flowx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.gardavan.flowx.metadata.PortType;

/**
 * Declares one port of an operator. An extendable port may be repeated in a graph under the same
 * name with another number (inport1, inport2, ...).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Port {
    String name();

    String flowDataType() default "/";

    PortType type() default PortType.GENERAL;

    boolean option() default false;

    boolean extendable() default false;

    int connectionLimit() default -1;

    String lattice() default "";

    /** Where the port is shown ("debugging": only while debugging); empty: always. */
    String visiable() default "";
}
