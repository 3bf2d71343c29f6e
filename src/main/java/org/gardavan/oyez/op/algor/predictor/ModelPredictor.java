/*
 * Applies an estimator model, received on the model port, to each batch of rows arriving on the
 * data port, and writes every row widened with prediction columns. checkPorts assigns the ports by
 * flow data type, and presetAttributes reads the feature names and the label and prediction column
 * names from the parameters. innerOperate drives each batch. First prepareModelEnv loads or
 * reloads the model and binds its features. Then createOutputColumnSetMetadata builds the widened
 * schema, and the row loop fills the appended columns in the same order that schema adds them. The
 * model and its watermark persist across batches.
 */
package org.gardavan.oyez.op.algor.predictor;

import java.util.Objects;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.model.ModelCategory;
import org.gardavan.sengee.model.SengeeEstimatorModel;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;

@OpDefiner(name = "ModelPredictor", type = "Analysis", version = "1.0", computionFramework = "oyez", inputPorts = {@Port(name = "modelIn", flowDataType = "/model/estimator", option = false), @Port(name = "dataIn", flowDataType = "/", option = false)}, outputPorts = @Port(name = "dataOut", flowDataType = "/preds", option = false), parameters = "<parameters></parameters>", compoxes = {})
public class ModelPredictor extends BaseProcessOperator {
   protected OyezInputPort modelInputPort;
   // Feature names in parameter row order, passed to the model when it binds against the data
   // schema.
   protected String[] features;
   protected String labelColumn;
   protected String predictColumn;

   protected SengeeEstimatorModel sengeeModel;
   // Watermark of the model port at the last model read, compared with the data port's watermark
   // to decide whether to reload.
   protected String modelWaterMark;

   public ModelPredictor(FlowNodeMetadata operatorMetadata, FlowNode parent,
         EngineContext engineContext) {
      super(operatorMetadata, parent, engineContext);
   }

   protected void checkPorts() {
      if (inputPorts.size() != 2) {
         throw new IllegalArgumentException(
               String.format("Operator '%s' should have 2 input ports!", alias));
      }
      // The port carrying "/" becomes the data port and the other becomes the model port,
      // regardless of the order in which the ports are declared.
      for (FlowPort port : inputPorts) {
         if (port.getFlowDataType().equals("/")) {
            this.inputPort = (OyezInputPort) port;
         } else {
            this.modelInputPort = (OyezInputPort) port;
         }
      }
      if (outputPorts.size() != 1) {
         throw new IllegalArgumentException(String
               .format("Operator '%s' should has only 1 output port!", alias));
      }
      this.outputPort = (OyezOutputPort) outputPorts.iterator().next();
   }

   protected void presetAttributes(GroupParameter groupParameter) {
      TableParameter columnSetParameter = (TableParameter) parameters.getParameter("featureSet");
      features = new String[columnSetParameter.getParameters().size()];
      int i = 0;
      for (RowParameter rowParameter : columnSetParameter.getParameters()) {
         // A row whose featureName is empty or unset stops configuration, and the error message
         // names that row's modelFeature value.
         features[i] = rowParameter.getParameterValue("featureName", "");
         if (features[i].isEmpty()) {
            throw new OperationRuntimeException(
                  OperatorsI18nMessageResource.format("00000002.msg",
                        rowParameter.getParameterValue("modelFeature")));
         }
         ++i;
      }
      // A null labelColumn means no intLabel column is produced; predictColumn falls back to
      // "prediction".
      labelColumn = parameters.getParameterValue("labelColumn", null);
      predictColumn = parameters.getParameterValue("predictColumn",
            "prediction");
   }

   protected void buildFeatureStates() {

   }

   protected void operatorInitialize() {
   }

   // The model is read before the first data, so data waits until the model has come.
   @Override
   protected boolean isReady() {
      return inputPort.isReady() && (sengeeModel != null || modelInputPort.isReady());
   }

   protected void loadModel() {
      PlRowSet rowSet = modelInputPort.read();
      // Only the first row of the model batch is used; any further rows are ignored.
      Object[] row = rowSet.getRow(0);
      // the model object is held in the third column of the first model row
      sengeeModel = (SengeeEstimatorModel) row[2];
      modelWaterMark = modelInputPort.getWaterMark();
   }

   protected void prepareModelEnv(ColumnSetMetadata columnSetMetadata) {
      // The first batch always loads the model; later batches reuse it unless the watermark check
      // below finds a change.
      if (sengeeModel == null) {
         loadModel();
      } else {
         // reload only when both watermarks are known and differ
         if (this.modelWaterMark == null) {
            return;
         } else if (inputPort.getWaterMark() == null) {
            return;
         }
         if (this.modelWaterMark.equals(inputPort.getWaterMark())) {
            return;
         }
         loadModel();
      }
      // Binding happens only if the model object is not already bound, so it follows the schema of
      // the first batch that reaches it.
      if (!sengeeModel.isBinded()) {
         sengeeModel.bindFeatures(columnSetMetadata, features);
      }
   }

   protected void innerOperate() {
      PlRowSet rowSet = inputPort.read();
      int i = 0;
      ColumnSetMetadata columnSetMetadata = rowSet
            .getColumnSetMetadata();
      prepareModelEnv(columnSetMetadata);
      PlRowSet outSet = createRowSet(
            createOutputColumnSetMetadata(columnSetMetadata));
      // labelCount stays 0 for non-classification models, which suppresses both the posterior
      // array and the probability columns.
      int labelCount = 0;
      if (this.sengeeModel.getModelCategory() == ModelCategory.CLASSIFICATION) {
         labelCount = this.sengeeModel.getLabels().length;
      }
      int labelIndex = -1;
      if (labelColumn != null) {
         labelIndex = columnSetMetadata.getColumnIndex(labelColumn);
      }
      // len is the input column count plus every appended column, so the unused tail of each
      // output row starts as null.
      int len = outSet.getColumnSetMetadata().getColumnsCount();
      for (Object[] row : rowSet.getRows()) {
         // On termination the method returns before writing, so the partly built batch is never
         // emitted.
         if (getEngineContext().isTermination()) {
            return;
         }
         Object[] o = new Object[len];
         // Input values keep their positions at the front, and offset then points at the first
         // appended column. For example, with 3 input columns, a label column and labels
         // {"a","b"}, the row gets intLabel at 3, prediction at 4, rawPrediction at 5, a null
         // rawProb at 6, then prob#a and prob#b at 7 and 8, 9 slots in all.
         System.arraycopy(row, 0, o, 0, row.length);
         int offset = row.length;
         if (labelIndex != -1) {
            o[offset++] = getIntLabel(sengeeModel.getLabels(), row[labelIndex].toString());
         } else if (labelColumn != null) {
            // The label column is absent from this batch, so the intLabel slot stays null.
            offset++;
         }
         double[] posteriori = null;
         if (labelCount > 0) {
            posteriori = new double[labelCount];            
         }
         // The model fills posteriori when it is non-null, and those values are copied into the
         // per-label probability columns.
         Object p = sengeeModel.predict(row, posteriori);
         o[offset++] = p;
         o[offset++] = getRawPrediction(sengeeModel, p);
         if (labelCount > 0) {
            o[offset++] = null;
            for (int j = 0; j < posteriori.length; ++j) {
               o[offset++] = posteriori[j];
            }
         }
         outSet.addRow(o);
      }
      // The output carries the data port's watermark, so downstream sees the watermark of the
      // batch the predictions came from.
      outputPort.write(outSet, inputPort.getWaterMark());
   }
   
   // Returns the position of label in labels; a label value not in the model's list throws and
   // fails the whole batch.
   protected int getIntLabel(String[] labels, String label) {
      for (int i = 0; i < labels.length; ++i) {
         if (Objects.equals(labels[i], label)) {
            return i;
         }
      }
      throw new IllegalStateException(String.format("There is no label named '%s'!", label));
   }

   // A prediction equal to one of the model labels yields that label's index. Otherwise the
   // prediction's string form is parsed, so a regression output of 3.5 gives 3.5, while a
   // non-numeric value outside the label list throws NumberFormatException.
   protected double getRawPrediction(SengeeEstimatorModel sengeeModel, Object p) {
      if (sengeeModel.getLabels() != null) {
         String[] labels = sengeeModel.getLabels();
         for (int i = 0; i < labels.length; ++i) {
            if (labels[i].equals(p)) {
               return i;
            }
         }
      }
      return Double.valueOf(p.toString());
   }

   // Column order here must match the slot order innerOperate writes: input columns, optional
   // intLabel, prediction, rawPrediction, then for classification rawProb and one prob column per
   // label.
   protected ColumnSetMetadata createOutputColumnSetMetadata(
         ColumnSetMetadata columnSetMetadata) {
      ColumnSetMetadata outputColumnSetMetadata = new GeneralColumnSetMetadata(
            "/preds");
      outputColumnSetMetadata.getColumns()
            .addAll(columnSetMetadata.getColumns());
      ColumnMetadata columnMetadata = null;
      if (labelColumn != null) {
         columnMetadata = new GeneralColumnMetadata("intLabel");
         columnMetadata.setType(DataTypeUtils.INTEGER_TYPE);
         outputColumnSetMetadata.addColumn(columnMetadata);
      }
      columnMetadata = new GeneralColumnMetadata(predictColumn);
      columnMetadata.setType(
            DataTypeUtils.createDataType(sengeeModel.getPredictType(), null, null));
      outputColumnSetMetadata.addColumn(columnMetadata);
      columnMetadata = new GeneralColumnMetadata("rawPrediction");
      columnMetadata.setType(DataTypeUtils.DOUBLE_TYPE);
      outputColumnSetMetadata.addColumn(columnMetadata);
      if (sengeeModel.getModelCategory() == ModelCategory.CLASSIFICATION) {
         columnMetadata = new GeneralColumnMetadata("rawProb");
         // rawProb is a NULL_TYPE column whose cells are always written as null.
         columnMetadata.setType(DataTypeUtils.NULL_TYPE);
         outputColumnSetMetadata.addColumn(columnMetadata);
         String[] labels = sengeeModel.getLabels();
         for (int i = 0; i < labels.length; ++i) {
            String name = ColumnSetMetadataUtils
                  .regularizeColumnName(labels[i]);
            // Each regularized label name gets a "prob#" prefix, so label "yes" becomes column
            // "prob#yes".
            name = String.format("%s%c%s", "prob", '#', name);
            columnMetadata = new GeneralColumnMetadata(name);
            columnMetadata.setType(DataTypeUtils.DOUBLE_TYPE);
            outputColumnSetMetadata.addColumn(columnMetadata);
         }
      }
      return outputColumnSetMetadata;
   }

   // The per-row variant is not supported and throws; all work goes through the batch
   // innerOperate.
   protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i,
         Object[] objects) {
      throw new UnsupportedOperationException("");
   }

   protected void operatorDestroy() {
      
   }
}
