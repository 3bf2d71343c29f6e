/*
 * Feeds a Python template operator its template parameters from a map that presetAttributes fills
 * with the decoded Python fragment under the descriptor's fragment key.
 */
package org.gardavan.oyez.op.processing;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BasePythonTemplateOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.op.processing.AbstractPythonTemplateDescriptor;

public abstract class AbstractPythonTemplateOperator
    extends BasePythonTemplateOperator
{
  /**
   * Shared by presetAttributes, which writes to it, and getTemplateParameters, which returns the
   * same instance.
   */
  protected Map<String, String> templateParamMap = new HashMap<String, String>();

  public AbstractPythonTemplateOperator(FlowNodeMetadata operatorMetadata,
                                        FlowNode parent,
                                        EngineContext engineContext)
  {
    super(operatorMetadata, parent, engineContext);
  }

  @Override
  protected Map<String, String> getTemplateParameters()
  {
    return templateParamMap;
  }

  @Override
  protected void presetAttributes(GroupParameter groupParameter)
  {
    // With a null default, an absent fragment parameter still puts the key into the map, mapped to
    // null.
    String pythonTemplate = groupParameter.getDecodeValue(
        AbstractPythonTemplateDescriptor.PARAM_PYTHON_FRAGMENT, null);
    templateParamMap.put(AbstractPythonTemplateDescriptor.PARAM_PYTHON_FRAGMENT,
        pythonTemplate);
  }

}
