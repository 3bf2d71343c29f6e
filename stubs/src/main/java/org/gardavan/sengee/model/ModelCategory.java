// Stand-in for the maker's ModelCategory: only the members this project calls.
package org.gardavan.sengee.model;

/**
 * What an estimator predicts: a class label, or a number.
 */
public enum ModelCategory {
    CLASSIFICATION, REGRESSION
}
