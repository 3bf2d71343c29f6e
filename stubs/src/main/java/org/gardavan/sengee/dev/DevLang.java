// Stand-in for the maker's DevLang: only the members this project calls.
package org.gardavan.sengee.dev;

/**
 * Language a task is written in. SenFlow is a process graph; the others run a program through the
 * program graph template.
 */
public enum DevLang {
    SenFlow, Java, Python, Scala
}
