/*
 * Runs one operator on its own thread. The constructor builds a thread named "id:alias" and
 * execute() starts it; the thread waits on the shared runningSignal until notified, then calls
 * operate() and sleeps the poll interval until the operator finishes, stop() or kill is called, or
 * the engine terminates. Other threads use isThreadBlock to spot a step that runs too long and
 * kill4Timeout to end it. execute() must precede the notify on runningSignal, or the thread never
 * leaves its wait.
 */
package org.gardavan.oyez.op;

import java.io.Serializable;

import org.apache.log4j.Level;

public class OperatorExecutor implements Serializable {
    private OyezOperator operator;
    private Object runningSignal;
    private Thread.State state;
    private Thread executionThread;
    /**
     * Set just before each operate(); volatile because isThreadBlock reads it from another thread.
     */
    private volatile long checkpointTime = 0;
    private long threadBlockTimeout;
    /**
     * Written by other threads through stop() and kill, and by the execution thread when run ends.
     */
    private volatile boolean stopped = false;
    private EngineContext engineContext;

    public OperatorExecutor(OyezOperator operator,
            EngineContext engineContext, Object runningSignal) {
        this.operator = operator;
        this.engineContext = engineContext;
        this.runningSignal = runningSignal;
        executionThread = new ExecutionThread(String.format("%s:%s",
                operator.getId(), operator.getAlias()));
        threadBlockTimeout = engineContext.getThreadBlockTimeout();
    }

    public synchronized void execute() {
        executionThread.start();
    }

    /**
     * A notifyAll sent before this thread enters wait() is missed. An interrupt here is logged and
     * run() goes on to its loop, where isBreak decides whether to operate.
     */
    protected void waiting4RunningSignal() {
        synchronized (runningSignal) {
            try {
                runningSignal.wait();
            } catch (InterruptedException e) {
                String message = String.format(
                        "Thread of '%s' interrupt!", operator.getId());
                engineContext.log(OperatorExecutor.class.getSimpleName(),
                        Level.ERROR, message, e);
            }
        }
    }

    /**
     * Joins up to millis, then interrupts the thread unless its flag is already set and joins
     * again, so this waits about twice millis at most.
     */
    public synchronized void stopAndWaitTimeout(long millis) {
        try {
            executionThread.join(millis);
            if (!executionThread.isInterrupted()) {
                executionThread.interrupt();
                executionThread.join(millis);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public OyezOperator getOperator() {
        return operator;
    }

    public Thread getExecutionThread() {
        return executionThread;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Example: timeout 30000 ms and the current step started 40000 ms ago gives 40000 > 30000, so
     * true; a stopped executor is never reported.
     */
    public boolean isThreadBlock() {
        if (threadBlockTimeout == 0 || stopped)
            return false;
        boolean ret = (System.currentTimeMillis() - checkpointTime) > threadBlockTimeout;
        return ret & !stopped;
    }

    /**
     * Same as kill() except that the operator gets timeoutTerminate. The interrupt wakes the
     * thread from sleep or wait; during the loop the InterruptedException reaches the Throwable
     * catch and is logged at ERROR level.
     */
    public void kill4Timeout() {
        operator.timeoutTerminate();
        stopped = true;
        synchronized (executionThread) {
            executionThread.interrupt();
        }
    }

    public void kill() {
        operator.terminate();
        stopped = true;
        synchronized (executionThread) {
            executionThread.interrupt();
        }
    }

    protected boolean isBreak() {
        return stopped || engineContext.isTermination();
    }

    class ExecutionThread extends Thread {

        public ExecutionThread() {
            super();
            initalizeTls();
        }

        public ExecutionThread(String name) {
            super(name);
            initalizeTls();
        }

        protected void initalizeTls() {

        }

        /**
         * Loaders the operator resolves through the thread context find its own classes, because
         * the context class loader is set to the operator's loader.
         */
        public void run() {
            state = Thread.State.WAITING;
            waiting4RunningSignal();
            state = Thread.State.RUNNABLE;
            Thread.currentThread().setContextClassLoader(
                    operator.getClass().getClassLoader());
            engineContext.log(OperatorExecutor.class.getSimpleName(),
                    Level.INFO, "Operator start running!", null);
            try {
                while (!operator.isFinished() && !isBreak()) {
                    checkpointTime = System.currentTimeMillis();
                    operator.operate();
                    Thread.sleep(engineContext.getPollInterval());
                }
                // The loop ended through stop or engine termination rather than completion, so the
                // operator is ended here.
                if (!operator.isFinished()) {
                    operator.terminate();
                }
            } catch (Throwable t) {
                engineContext.log(OperatorExecutor.class.getSimpleName(),
                        Level.ERROR, t.getMessage(), t);
            } finally {
                state = Thread.State.TERMINATED;
                engineContext.log(OperatorExecutor.class.getSimpleName(),
                        Level.INFO, "Operator stop running!", null);
                // Reached on every exit, including exceptions, so waitingOperatorsStopped can see
                // the thread is done.
                stopped = true;
            }
        }
    }
}
