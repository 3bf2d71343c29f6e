/*
 * Runs a group of child operators as one operator, creating its boundary ports so rows pass
 * between the outside and the children. initializeChildren must run before isReady,
 * isInputFinished, setExceptionHandler or destroyChildren, since they walk the child lists it
 * fills. operate checks input dependency and the composite trigger, calls innerOperate in a loop
 * while input keeps arriving, and in its finally block decides under the terminated lock whether
 * the run finished, terminated, failed or only paused.
 */
package org.gardavan.oyez.op;

import java.util.List;

import org.apache.log4j.Level;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.metadata.PortType;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.util.FlowxUtils;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.oyez.port.OyezInputPipePort;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.oyez.trigger.OperationTriggerUtils;
import org.gardavan.sengee.op.OperatorTracker;
import org.gardavan.wangee.job.RunningState;

public abstract class AbstractOyezContainerOperator extends
		AbstractOyezOperator implements OyezContainerOperator {

	protected List<OyezOperator> endOperators;
	protected List<OyezOperator> queuedOperators;

	protected boolean hasInputDependency = false;

	protected boolean working = false;
	protected boolean selfControler = false;

	public AbstractOyezContainerOperator(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected FlowPort createInputPort(FlowPortMetadata portMetadata) {
		// On the input side a THROUGH port becomes a pipe, an EXTERNAL port an ordinary input, and
		// any other type is created as an output port.
		if (portMetadata.getType().equals(PortType.THROUGH)) {
			return new OyezInputPipePort(portMetadata, this);
		} else if (portMetadata.getType().equals(PortType.EXTERNAL)) {
			return new OyezInputPort(portMetadata, this);
		} else {
			return new OyezOutputPort(portMetadata, this);
		}
	}

	@Override
	protected FlowPort createOutputPort(FlowPortMetadata portMetadata) {
		// On the output side, conversely, an INTERNAL port is created as an input port and every
		// other type as an output port.
		if (portMetadata.getType().equals(PortType.INTERNAL)) {
			return new OyezInputPort(portMetadata, this);
		} else {
			return new OyezOutputPort(portMetadata, this);
		}
	}

	protected void initializeInputPorts() {
		for (FlowPort port : inputPorts) {
			port.initialize(flowContext);

			// One connected input port is enough to mark the container as input-dependent, which
			// switches operate to the looping, readiness-driven path.
			if (port.hasToConnections()) {
				hasInputDependency = true;
			}
		}
	}

	protected void initializeChildren() {
		// End nodes decide completion in isChildrenFinished, while the queued order is the order
		// children are initialized, destroyed and given the exception handler.
		endOperators = (List) FlowxUtils.findEndNodes(this);
		queuedOperators = (List) FlowxUtils.queueFlowNodes(this);

		for (OyezOperator operator : queuedOperators) {
			operator.initialize();
		}
	}

	protected void destroyChildren() {
		for (OyezOperator operator : queuedOperators) {
			try {
				operator.destroy();
			} catch (Throwable t) {
				getEngineContext().log(operator.getAlias(), Level.WARN,
						String.format("Destroy operator '%s' failed!",
								operator.getName()), t);
			}
		}
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
	}

	@Override
	protected void buildFeatureStates() {
	}

	@Override
	protected boolean isReady() {
		// An empty container is never ready and never reports its input finished.
		if (queuedOperators.size() == 0) {
			return false;
		}

		for (FlowPort port : inputPorts) {
			if (port.isReady()) {
				if (port.hasToConnections())
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean isInputFinished() {
		if (queuedOperators.size() == 0) {
			return false;
		}
		return !super.hasMoreData() && !working;
	}

	protected boolean isChildrenFinished() {
		// Only end operators are checked; with no end operators this returns true.
		for (OyezOperator operator : endOperators) {
			if (!operator.isFinished()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean isSelfControler() {
		return selfControler;
	}

	@Override
	public void setExceptionHandler(OperatorExceptionHandler exceptionHandler) {
		super.setExceptionHandler(exceptionHandler);

		for (OyezOperator operator : queuedOperators) {
			operator.setExceptionHandler(exceptionHandler);
		}
	}

	@Override
	public Object operate() {
		String errorMessage = null;

		if (finished) {
			return null;
		}

		boolean trigged = compositeTrigger.isTrigged();
		if (hasInputDependency) {
			if (!isReady()) {
				// Not ready: wait while data is still pending or the trigger has not fired;
				// otherwise the run ends once every end child has finished.
				if (hasMoreData() || !compositeTrigger.isTrigged()) {
					return null;
				}

				if (isChildrenFinished()) {
					finishOnce(RunningState.FINISHED, null);
					return null;
				}
			} else if (!isTrigged()) {
				return null;
			}
		} else if (!compositeTrigger.isActived(null)) {
			// Fired before this check and still inactive: the condition failed. A trigger that
			// fires just now is taken up on the next call.
			if (trigged) {
				finishOnce(RunningState.FAILURE,
						"The pre-running condition is not activated");
			}
			return null;
		}

		stopWatch.resume();

		String waterMark = null;

		try {
			// Set for the whole loop so isInputFinished stays false while children are being
			// driven.
			working = true;

			while (!getEngineContext().isTermination()) {
				waterMark = getInputWaterMark();
				innerOperate();
				if (!hasInputDependency) {
					break;
				}

				// After each pass a self-controlling container emits a trigger row carrying the
				// input water mark it just processed.
				if (selfControler && (waterMark != null)) {
					triggerOut.write(OperationTriggerUtils
							.createTriggerRowSet(id, waterMark));
				}

				if (isReady()) {
					// If the next water mark fails the composite trigger, the loop stops even
					// though input is ready.
					if (selfControler && compositeTrigger.hasTrigger()) {
						waterMark = getInputWaterMark();
						if (waterMark != null
								&& !compositeTrigger.isActived(waterMark)) {
							break;
						}
					}

					continue;
				}

				break;
			}
		} catch (RuntimeException ex) {
			errorMessage = ExceptionUtils.stackTrace2String(ex);
			// When exitOrNot rejects the error it is logged as a warning and cleared, so the
			// finally block does not mark the run failed; otherwise it is rethrown after the
			// finally block records FAILURE.
			if (!exitOrNot(errorMessage)) {
				getEngineContext().log(alias, Level.WARN,
						String.format("Operator running exception! %s!", ex.getMessage()),
						null);
				errorMessage = null;
			} else {
				throw ex;
			}
		} finally {
			working = false;
			synchronized (terminated) {
				if (!finished) {
					operatorTracker.setDuration(stopWatch.getTime());
					if (errorMessage == null) {
						if (!getEngineContext().isTermination()) {
							// Pending input or unfinished children only suspend the stop watch,
							// leaving the operator unfinished so a later call can resume it.
							if (hasInputDependency && hasMoreData()) {
								stopWatch.suspend();
							} else {
								if (!isChildrenFinished()) {
									stopWatch.suspend();
								} else {
									finishOperate(RunningState.FINISHED, null);
								}
							}
						} else {
							finishOperate(RunningState.TERMINATED, null);
						}
					} else {
						finishOperate(RunningState.FAILURE, errorMessage);
					}
				}
			}
		}

		return null;
	}

	@Override
	public void onChildFinished(OperatorTracker childOperatorTracker) {
	}
}
