/*
 * Base for file input operators. It turns the operator parameters into the setting-service
 * reference and lists of file and directory beans, taken from the fileSet and dirSet tables of the
 * "files" group. On initialization it looks up the settings service and records whether any
 * downstream node is a stream reader, which subclasses read to decide on IO reporting.
 * settingsService also serves as the initialized marker that operatorInitialize and
 * operatorDestroy check.
 */
package org.gardavan.oyez.op.input.stream;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.util.json.JsonConvertor;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowConnection;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseInputOperator;
import org.gardavan.oyez.op.BaseStreamReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.input.stream.AbstractFileInputDescriptor;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;

public abstract class AbstractFileInput extends BaseInputOperator {

	protected SettingServiceParameter settingServiceParameter;
	protected SettingsService settingsService;
	protected List<AbstractFileInputDescriptor.FileBean> fileBeans = new LinkedList<AbstractFileInputDescriptor.FileBean>();
	protected List<AbstractFileInputDescriptor.DirBean> dirBeans = new LinkedList<AbstractFileInputDescriptor.DirBean>();
	protected boolean hasStreamReaderInNextSteps = false;

	public AbstractFileInput(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	protected void presetAttributes(GroupParameter groupParameter) {
		GroupParameter dataSourceParameter = (GroupParameter) parameters
				.getParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
		// When the setting-service group is absent, settingServiceParameter stays null.
		if (dataSourceParameter != null) {
			settingServiceParameter = new SettingServiceParameter(
					dataSourceParameter);
		}
		// presetFileSet and presetDirSet dereference this group and their table without null
		// checks, so the "files" group, the "fileSet" table and the "dirSet" table must all be
		// present.
		GroupParameter filesParam = (GroupParameter) parameters.getParameter("files");
		presetFileSet(filesParam);
		presetDirSet(filesParam);
	}

	protected void buildFeatureStates() {
	}

	protected void presetFileSet(GroupParameter parameter) {
		TableParameter fileSet = (TableParameter) parameter.getParameter("fileSet");
		for (RowParameter rowParameter : fileSet.getParameters()) {
			String path = rowParameter.getParameterValue("path");
			AbstractFileInputDescriptor.FileBean fileBean = new AbstractFileInputDescriptor.FileBean(path);

			// An empty or missing streamMetas leaves the bean's metadata unset. Otherwise the
			// value is parsed as JSON and cast to a map, e.g. {"src":"a"}.
			String v = rowParameter.getParameterValue("streamMetas", "");
			if (!v.isEmpty()) {
				fileBean.setMetadatas((Map<String, Object>) JsonConvertor.fromJson(v));
			}
			fileBeans.add(fileBean);
		}
	}

	protected void presetDirSet(GroupParameter parameter) {
		TableParameter dirSet = (TableParameter) parameter.getParameter("dirSet");
		for (RowParameter rowParameter : dirSet.getParameters()) {
			String path = rowParameter.getParameterValue("path");
			// The default ".*" accepts every file, and subdirectories are skipped unless
			// includeSubDir is true.
			String pattern = rowParameter.getParameterValue("pattern", ".*");
			AbstractFileInputDescriptor.DirBean dirBean = new AbstractFileInputDescriptor.DirBean(path, pattern);
			dirBean.setIncludeSubDir(rowParameter.getParameterValueAsBoolean(
					"includeSubDir", false));

			String v = rowParameter.getParameterValue("streamMetas", "");
			if (!v.isEmpty()) {
				dirBean.setMetadatas((Map<String, Object>) JsonConvertor.fromJson(v));
			}

			dirBeans.add(dirBean);
		}
	}

	protected ColumnSetMetadata createColumnSetMetadata() {
		return ColumnSetMetadataLibrary.createDataStreamMetadata();
	}

	protected void operatorInitialize() {
		if (settingsService != null)
			return;

		// The flow context is assumed to be an EngineContext; the cast fails otherwise.
		EngineContext engineContext = (EngineContext)flowContext;

		settingsService = (SettingsService) engineContext
				.lookupService(SettingsService.class);

		// The flag is computed once here, so connections added after initialization are not seen.
		hasStreamReaderInNextSteps = hasStreamReaderInNextSteps();
	}

	protected GroupParameter getServiceSettings(String serviceId) {
		GroupParameter groupParameter = settingsService.getSettings(serviceId);
		OpParameterHelper.stripOffTabParameter(groupParameter);
		return groupParameter;
	}

	protected boolean hasStreamReaderInNextSteps() {
		// The loop returns true at the first connection whose destination owner is a
		// BaseStreamReaderOperator or a subclass of it. With no connections the result is false.
		for (FlowConnection flowConnection : outputPort.getToConnections()) {
			FlowNode flowNode = flowConnection.getDestinationPort().getOwner();
			if (flowNode instanceof BaseStreamReaderOperator) {
				return true;
			}
		}
		return false;
	}

	protected void operatorDestroy() {
		if (settingsService == null) {
			return;
		}
		// Clearing the field lets a later operatorInitialize run again.
		settingsService = null;
	}

	protected void reportIOAction(String fileName,
			long size) {
		// The read is recorded as file input, with the file's URL string as the name and the given
		// byte size.
		super.reportIOAction(null, IOType.INPUT,
				MediaType.FILE, MediaType.FILE.name(), fileName, null, -1, size);
	}
}
