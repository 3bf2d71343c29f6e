// Stand-in for the maker's SengeeConstants: only the members this project calls.
package org.gardavan.sengee;

/**
 * Base of the project's constant classes (EngineConstants extends it); the project reads none of
 * its own constants.
 */
public abstract class SengeeConstants {
}
