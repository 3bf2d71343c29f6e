// Stand-in for Aspose.Diagram's License (not on Maven Central): only the members this project calls.
package com.aspose.diagram;

import java.io.InputStream;

/**
 * The licence of the diagram library. The stand-in has no licence to check against: every
 * licence is refused.
 */
public class License {
    public void setLicense(InputStream licenseStream) throws Exception {
        throw new IllegalStateException("The license is not valid: the diagram library stand-in accepts no license!");
    }
}
