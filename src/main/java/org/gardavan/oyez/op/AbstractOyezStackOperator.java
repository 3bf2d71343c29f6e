/*
 * Base for stack-mode operators whose children are brick operators. The constructor rejects
 * metadata not in stack mode; initializeChildren then collects bricks in the order of the
 * metadata's children and initializes them, and destroyChildren destroys them in that order,
 * logging and skipping failures.
 */
package org.gardavan.oyez.op;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.sengee.op.EmbededEngineOperator;

public abstract class AbstractOyezStackOperator extends AbstractOyezOperator
		implements EmbededEngineOperator {

	protected FlowNodeMetadata flowNodeMetadata;
	protected List<BaseBrickOperator> bricks = new LinkedList<BaseBrickOperator>();

	public AbstractOyezStackOperator(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		if (!operatorMetadata.isStackMode()) {
			throw new IllegalArgumentException(
					"The operator is not stack mode!");
		}
		this.flowNodeMetadata = operatorMetadata;
	}

	protected void initializeChildren() {
		initializeBricks();

		for (BaseBrickOperator brick : bricks) {
			brick.initialize();
		}
	}

	protected void initializeBricks() {
		for (FlowNodeMetadata childMetadata : flowNodeMetadata.getChildren()) {
			// Each child metadata id is matched against the existing children by linear search, so
			// bricks follow metadata order, not the children list's order.
			FlowNode childNode = getFlowNodeById(childMetadata.getId());
			bricks.add((BaseBrickOperator) childNode);
		}
	}

	protected FlowNode getFlowNodeById(String id) {
		for (FlowNode child : children) {
			if (child.getId().equals(id)) {
				return child;
			}
		}

		return null;
	}

	protected void destroyChildren() {
		for (BaseBrickOperator brick : bricks) {
			try {
				brick.destroy();
			} catch (Throwable t) {
				getEngineContext().log(brick.getAlias(), Level.WARN,
						String.format("Destroy operator '%s' failed!",
								brick.getName()), t);
			}
		}
	}

	@Override
	protected void buildFeatureStates() {
	}
}
