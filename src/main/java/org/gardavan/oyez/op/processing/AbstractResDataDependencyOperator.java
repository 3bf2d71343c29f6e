/*
 * Joins a resource stream with a data stream. Of the two input ports, the one named "resIn"
 * delivers rows that subclasses build a resource from in initializeResource, and the other
 * delivers data batches handled by innerOperate(PlRowSet). The constructor validates and assigns
 * the ports. Each run first drains any ready resource input and then processes data only once a
 * resource has been loaded. Results go to the single output port with the data input's watermark.
 */
package org.gardavan.oyez.op.processing;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractResDataDependencyOperator
    extends AbstractOyezOperator
{
  private static Logger logger = LoggerFactory
      .getLogger(AbstractResDataDependencyOperator.class);
  protected OyezInputPort resInput;
  protected boolean resourceReady = false;
  protected OyezInputPort inputPort;
  protected OyezOutputPort outputPort;

  public AbstractResDataDependencyOperator(
      FlowNodeMetadata operatorMetadata, FlowNode parent,
      EngineContext engineContext)
  {
    super(operatorMetadata, parent, engineContext);
    checkPorts();
  }

  protected void checkPorts()
  {
    // Port counts are checked in the constructor, so a misconfigured node fails at construction;
    // any input not named "resIn" becomes the data port.
    if (inputPorts.size() != 2) {
      throw new IllegalArgumentException(String
          .format("Operator '%s' should has only 2 input port!", alias));
    }
    for (FlowPort flowPort : inputPorts) {
      if (flowPort.getName().equals("resIn")) {
        resInput = (OyezInputPort) flowPort;
      }
      else {
        inputPort = (OyezInputPort) flowPort;
      }
    }
    if (outputPorts.size() != 1) {
      throw new IllegalArgumentException(String
          .format("Operator '%s' should has only 1 output port!", alias));
    }
    outputPort = (OyezOutputPort) outputPorts.iterator().next();
  }

  protected boolean isReady()
  {
    // Either port having data makes the operator ready, so a resource batch alone can trigger
    // innerOperate.
    return resInput.isReady() || inputPort.isReady();
  }

  @Override
  protected void innerOperate()
  {
    // All pending resource rows are read at once and passed to initializeResource; a later
    // resource batch calls it again.
    if (resInput.isReady()) {
      PlRowSet resRowSet = readAll(resInput);
      initializeResource(resRowSet);
      resourceReady = true;
    }
    // Data is left unread until a resource has arrived, so it waits on its port rather than being
    // processed without the resource.
    if (!resourceReady || !inputPort.isReady()) {
      return;
    }
    PlRowSet rowSet = inputPort.read();
    innerOperate(rowSet);
  }

  protected abstract void initializeResource(PlRowSet resRowSet);

  protected abstract void innerOperate(PlRowSet rowSet);

  @Override
  protected void buildFeatureStates()
  {

  }

  @Override
  protected void write(PlRowSet data)
  {
    outputPort.write(data, inputPort.getWaterMark());
  }

  protected PlRowSet createRowSet(ColumnSetMetadata columnSetMetadata)
  {
    // The name joins the alias and the port alias; for example, alias "join1" and port alias "out"
    // give "join1.out".
    String rowSetName = String.format("%s.%s", alias, outputPort.getAlias());
    return new GeneralPlRowSet(rowSetName, columnSetMetadata);
  }
}
