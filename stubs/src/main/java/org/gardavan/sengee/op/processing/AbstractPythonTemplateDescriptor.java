// Stand-in for the maker's AbstractPythonTemplateDescriptor: only the members this project calls.
package org.gardavan.sengee.op.processing;

/**
 * The parameters of the python-template operators' descriptors.
 */
public abstract class AbstractPythonTemplateDescriptor {
    /** The python fragment put into the operator's script at its @{pythonFragment} placeholder. */
    public static final String PARAM_PYTHON_FRAGMENT = "pythonFragment";
}
