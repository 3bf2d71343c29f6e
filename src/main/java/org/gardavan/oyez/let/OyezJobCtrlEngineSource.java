/*
 * Plain engine source that differs from its parent only in its reported type, "oyez.jobctrl",
 * which is set after the super constructor so it replaces the base value.
 */
package org.gardavan.oyez.let;

import org.gardavan.oyez.op.PythonInteractionContext;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.sengee.service.RemoteServiceManager;

public class OyezJobCtrlEngineSource extends OyezEngineSource {

    public OyezJobCtrlEngineSource(String letId,
	    OyezLetConfiguration oyezLetConfiguration, JarGate jarGate,
	    RemoteServiceManager remoteServiceManager,
	    PythonInteractionContext pythonInteractionContext) {
	super(letId, oyezLetConfiguration, jarGate, remoteServiceManager,
		pythonInteractionContext);
	gsType = String.format("%s%s", REPORTER_OYEZ, ".jobctrl");
    }

}
