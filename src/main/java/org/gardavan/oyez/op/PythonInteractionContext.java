/*
 * Gives the Python server port and a registry of interactors keyed by operator id.
 */
package org.gardavan.oyez.op;

public interface PythonInteractionContext {
    int getPythonServerPort();

    void registPythonInteractor(String operatorId,
            PythonInteractable pythonInteractor);

    void unregistPythonInteractor(String operatorId);
}
