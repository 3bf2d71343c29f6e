/*
 * Runs a py4j GatewayServer on a fixed port with this object as its entry point. Python code can
 * then address operators by id to read their parameters and input, write rows out and poll whether
 * they have finished. Operators register a PythonInteractable under their id. Each Python-facing
 * call looks the interactor up under the map's lock, then calls it outside the lock. start() must
 * run before Python can connect, and stop() closes the gateway.
 */
package org.gardavan.oyez.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.oyez.op.PythonInteractable;
import org.gardavan.oyez.op.PythonInteractionContext;
import org.gardavan.oyez.op.PythonInteractionService;

import py4j.GatewayServer;

/**
 * <code>OyezPythonInteractionContext</code> provides a way for Python operator
 * to interact with operator parameters such like input and output data through
 * Python interfaces.
 * 
 */
public class OyezPythonInteractionContext implements PythonInteractionContext,
        PythonInteractionService {
    protected int interactionPort;

    /**
     * Guarded by synchronizing on the map itself; registering an id a second time replaces the
     * earlier interactor.
     */
    protected Map<String, PythonInteractable> interactableMap = new HashMap<String, PythonInteractable>();

    protected GatewayServer gatewayServer;

    public OyezPythonInteractionContext(int interactionPort) {
        this.interactionPort = interactionPort;
    }

    /**
     * A second start keeps the running gateway. Calling stop, then start, builds a new gateway on
     * the same port.
     */
    public void start() {
        if (gatewayServer != null) {
            return;
        }
        gatewayServer = new GatewayServer(this, interactionPort);
        gatewayServer.start();
    }

    public void stop() {
        if (gatewayServer == null) {
            return;
        }

        try {
            gatewayServer.shutdown();
        } finally {
            gatewayServer = null;
        }
        return;
    }

    @Override
    public int getPythonServerPort() {
        return interactionPort;
    }

    @Override
    public void registPythonInteractor(String operatorId,
            PythonInteractable pythonInteractor) {
        synchronized (interactableMap) {
            interactableMap.put(operatorId, pythonInteractor);
        }
        return;
    }

    @Override
    public void unregistPythonInteractor(String operatorId) {
        synchronized (interactableMap) {
            interactableMap.remove(operatorId);
        }
        return;
    }

    public Map<String, Object> getRunningParameters(String operatorId) {
        PythonInteractable interactor;
        synchronized (interactableMap) {
            interactor = interactableMap.get(operatorId);
        }
        // An unknown operator id gives null rather than an error.
        if (interactor == null) {
            return null;
        }

        return interactor.getRunningParameters();
    }

    /**
     * An id that is not registered counts as finished. Once the interactor reports finished it is
     * removed, so later calls for that id also return true, and readData returns null.
     */
    public boolean isFinished(String operatorId) {
        PythonInteractable interactor;
        synchronized (interactableMap) {
            interactor = interactableMap.get(operatorId);
        }

        if (interactor == null) {
            return true;
        }

        if (interactor.isFinished()) {
            synchronized (interactableMap) {
                interactableMap.remove(operatorId);
            }
            return true;
        }
        return false;
    }

    public Object readData(String operatorId, String portName) {
        PythonInteractable interactor;
        synchronized (interactableMap) {
            interactor = interactableMap.get(operatorId);
        }
        if (interactor == null) {
            return null;
        }

        return interactor.readData(portName);
    }

    public void writeOut(String operatorId, String portName, List<Object[]> rows) {
        PythonInteractable interactor;
        synchronized (interactableMap) {
            interactor = interactableMap.get(operatorId);
        }
        // Rows for an unknown operator id are dropped without notice.
        if (interactor == null) {
            return;
        }

        interactor.writeOut(portName, rows);
        return;
    }
}
