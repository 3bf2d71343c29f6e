// Stand-in for the maker's CrossValidatorDescriptor: only the members this project calls.
package org.gardavan.sengee.op.algor.validator;

/**
 * The choices of the cross validators' parameters.
 */
public abstract class CrossValidatorDescriptor {
    /** splitType: k folds, or leave one out. */
    public enum SplitType {
        KFOLD, LOO
    }

    /** samplingType of the k folds: in row order, shuffled, or keeping each label's share. */
    public enum SplitSamplingType {
        LINEAR, SHUFFLED, STRATIFIED
    }
}
