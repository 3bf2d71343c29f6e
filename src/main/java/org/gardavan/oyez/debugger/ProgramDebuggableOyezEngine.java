/*
 * Debug engine for a process whose operator is a ProgramOperator. start marks that operator as
 * hung before the inherited start runs. resumeAll only asks the operator to resume and does not
 * run the parent's hang or breakpoint release. Since the inherited stop calls resumeAll, stopping
 * also reaches the operator's resume.
 */
package org.gardavan.oyez.debugger;

import java.util.Properties;

import org.gardavan.flowx.util.FlowNodeBuilder;
import org.gardavan.oyez.engine.OyezProcessEngine;
import org.gardavan.oyez.exception.OyezException;
import org.gardavan.oyez.op.ProgramOperator;
import org.gardavan.oyez.op.PythonInteractionContext;
import org.gardavan.sengee.debuger.EnhanceDebuggable;
import org.gardavan.sengee.geer.ProcessGraphGeer;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.sengee.service.RemoteServiceFinder;

public class ProgramDebuggableOyezEngine extends DebuggableOyezEngine
        implements OyezProcessEngine, EnhanceDebuggable {

    public ProgramDebuggableOyezEngine(Properties envProperties,
            FlowNodeBuilder flowNodeBuilder,
            RemoteServiceFinder remoteServiceFinder,
            PythonInteractionContext pythonInteractionContext,
            ProcessGraphGeer processGraphGeer, JarGate jarGate) throws OyezException {
        super(envProperties, flowNodeBuilder, remoteServiceFinder,
                pythonInteractionContext, processGraphGeer, jarGate);
    }

    @Override
    public void start() {
        // Throws ClassCastException when the process operator is not a ProgramOperator.
        ProgramOperator programOperator = (ProgramOperator) processOperator;
        programOperator.markedHang();
        super.start();
    }

    @Override
    public void resumeAll() {
        ProgramOperator programOperator = (ProgramOperator) processOperator;
        programOperator.resume();
    }
}
