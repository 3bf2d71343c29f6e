// Stand-in for the maker's OpDefiner: only the members this project calls.
package org.gardavan.sengee.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;

/**
 * Describes an operator class: its name, kind, ports and default parameter XML. The flow node
 * builder takes a node's ports from here when the graph lists none.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OpDefiner {
    String name() default "";

    String type() default "";

    String version() default "";

    String portrait() default "";

    String computionFramework() default "";

    int replica() default -1;

    boolean atom() default true;

    String visiable() default "";

    String[] lattices() default {};

    TagPair[] tags() default {};

    Port[] inputPorts() default {};

    Port[] outputPorts() default {};

    String[] parameters() default {};

    String[] compoxes() default {};
}
