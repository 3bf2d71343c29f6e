// Stand-in for the maker's FileType: only the members this project calls.
package org.gardavan.brackets.ufl;

/**
 * Which entries a directory listing returns.
 */
public enum FileType {
    FILE, DIRECTORY, ALL
}
