/*
 * Engine source variant that differs from its parent only in the gsType label it sets;
 * construction and task running are left to the parent class.
 */
package org.gardavan.oyez.let;

import org.gardavan.oyez.op.PythonInteractionContext;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.sengee.service.RemoteServiceManager;
import org.gardavan.wangee.job.GeeTask;

public class OyezStreamEngineSource extends OyezEngineSource {

    public OyezStreamEngineSource(String letId,
            OyezLetConfiguration oyezLetConfiguration, JarGate jarGate,
            RemoteServiceManager remoteServiceManager,
            PythonInteractionContext pythonInteractionContext) {
        super(letId, oyezLetConfiguration, jarGate, remoteServiceManager,
                pythonInteractionContext);
        // Formats to "oyez.stream". It is assigned after the super constructor, so it replaces any
        // value that constructor left in the inherited field.
        gsType = String.format("%s%s", "oyez", ".stream");
    }

    @Override
    public void runTask(GeeTask geeTask) {
        super.runTask(geeTask);
    }

}
