// Stand-in for the maker's TermEntity: only the members this project calls.
package org.gardavan.tripod;

/** A term of a segmented text: its position among the terms, its text and where it starts. */
public interface TermEntity {
    int getIndex();

    String getTerm();

    int getStart();
}
