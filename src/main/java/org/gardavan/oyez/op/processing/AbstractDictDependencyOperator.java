/*
 * Base for row-by-row processing operators that depend on a dictionary file kept in a remote file
 * store. presetAttributes reads the configured column names, the dictionary location and the
 * charset. It must run before operatorInitialize, which dereferences dictFile. When a dictionary
 * is configured, operatorInitialize builds the file broker from engine settings and copies the
 * remote file into a local cache directory, refreshing the copy only when the remote one is newer.
 * It then hands over to the subclass's loadDict. innerOperate binds column names to indexes
 * against the incoming metadata and sends each row to the per-row innerOperate overload, and
 * operatorDestroy releases the broker.
 */
package org.gardavan.oyez.op.processing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.gardavan.brackets.fs.BrokerFactory;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.util.FSConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.util.ProcessOperatorHelper;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.util.io.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDictDependencyOperator extends BaseProcessOperator {
    /**
     * Subdirectory under the cache root that holds local dictionary copies; its trailing slash
     * lets getLocalDictFilePath append the file name directly.
     */
    public static final String DICT_PATH = "dict/";
    private static Logger logger = LoggerFactory
	    .getLogger(AbstractDictDependencyOperator.class);

    /**
     * Configured names in the order of the columnSet table rows; columnIndexes is rebuilt from the
     * current input metadata on every innerOperate call.
     */
    protected String[] columns;
    protected int[] columnIndexes;

    protected String dictFile;
    /**
     * Assigned only by downloadDict, which runs before loadDict, so loadDict can rely on it.
     */
    protected String localDictFile;
    /**
     * Stays null until presetAttributes runs, which falls back to "utf-8".
     */
    protected String charset = null;

    /**
     * Created lazily and reused on later initializations; operatorDestroy sets it back to null.
     */
    protected UniformFileBroker fileBroker;

    public AbstractDictDependencyOperator(FlowNodeMetadata operatorMetadata,
	    FlowNode parent, EngineContext engineContext) {
	super(operatorMetadata, parent, engineContext);
    }

    /**
     * The columns array is sized to the number of rows in the columnSet table and filled with each
     * row's columnName in table order.
     */
    protected void presetAttributes(GroupParameter groupParameter) {
	TableParameter columnSetParameter = (TableParameter) parameters
		.getParameter("columnSet");
	columns = new String[columnSetParameter.getParameters().size()];
	int i = 0;
	for (RowParameter rowParameter : columnSetParameter.getParameters()) {
	    columns[i] = (String) rowParameter.getParameterValue("columnName");
	    i++;
	}
	// The empty default means "no dictionary": operatorInitialize then skips both the broker and
	// the download.
	dictFile = parameters.getParameterValue("dictFile", "");
	charset = parameters.getParameterValue("charset", "utf-8");
    }

    @Override
    protected void buildFeatureStates() {
    }

    protected void operatorInitialize() {
	// Without a dictionary, no broker is created and loadDict is never called.
	if (dictFile.isEmpty()) {
	    return;
	}
	initializeFileBroker();
	try {
	    // copy file to local
	    downloadDict();
	    // load dict
	    loadDict();
	} catch (IOException e) {
	    // An I/O failure in either the download or the load surfaces as one runtime error carrying
	    // the operator alias and the broker URL.
	    throw new OperationRuntimeException(OperatorsI18nMessageResource
		    .format("00000019.msg", alias,
			    new Object[] { fileBroker.getUrl() }), e);
	}
    }

    /**
     * Idempotent: once a broker exists, the call returns at once. Otherwise it reads the
     * "sengee_fs_settings" group, strips its tab wrapper, converts it into a broker configuration,
     * then creates the broker and initializes it with the auth settings service.
     */
    protected void initializeFileBroker() {
	if (null != fileBroker) {
	    return;
	}

	SettingsService settingsService = (SettingsService) getEngineContext()
		.lookupService(SettingsService.class);
	GroupParameter groupParameter = settingsService
		.getSettings("sengee_fs_settings");
	OpParameterHelper.stripOffTabParameter(groupParameter);
	UflBrokerConfiguration brokerConfiguration = FSConfigurationUtils
		.readUflBrokerConfiguration(groupParameter);
	fileBroker = BrokerFactory.createBroker(brokerConfiguration);
	try {
	    fileBroker.initialize((AuthSettingsService) getEngineContext()
		    .lookupService(AuthSettingsService.class));
	} catch (IOException e) {
	    throw new OperationRuntimeException(OperatorsI18nMessageResource
		    .format("00000019.msg", alias,
			    new Object[] { fileBroker.getUrl() }), e);
	}
    }

    /**
     * The remote file is opened on every call, but its content is copied only when the local copy
     * is missing or older. Example: local modified at 1000 ms and remote at 2000 ms causes a
     * recopy; equal times keep the cached file.
     */
    protected void downloadDict() throws IOException {
	localDictFile = getLocalDictFilePath();
	File file = new File(localDictFile);
	UniformFile uniformFile = fileBroker
		.openFile(fileBroker.buildUfl(dictFile));
	if (!file.exists()) {
	    FileUtils.copyInputStreamToFile(uniformFile.getInputStream(), file);
	} else {
	    long lastModifiedTime = file.lastModified();
	    if (lastModifiedTime < uniformFile.getLastModifiedTime()) {
		FileUtils.copyInputStreamToFile(uniformFile.getInputStream(),
			file);
	    }
	}
    }

    protected abstract void loadDict() throws IOException;

    /**
     * The root comes from the "oyez.cache.path" environment property, defaulting to "./oyezcache/"
     * relative to the working directory. A missing trailing slash is added, so "/tmp/c" becomes
     * "/tmp/c/", and the directory is created if absent.
     */
    protected String getCachePath() {
	String cachePath = (String) getEngineContext().getEnvProperty(
		"oyez.cache.path");
	if (cachePath == null) {
	    cachePath = "./oyezcache/";
	} else {
	    if (cachePath.charAt(cachePath.length() - 1) != '/') {
		cachePath += '/';
	    }
	}
	File cacheDir = new File(cachePath);
	if (!cacheDir.exists()) {
	    cacheDir.mkdirs();
	}
	return cachePath;
    }

    /**
     * Example: with root "./oyezcache/" and dictFile "a/b/words.txt", the result is
     * "./oyezcache/dict/<uuid>_words.txt". The name-based UUID is deterministic, so later runs
     * find the same cached file, and the timestamp check in downloadDict can skip the copy.
     */
    protected String getLocalDictFilePath() {
	String dictPath = String.format("%s%s", getCachePath(), DICT_PATH);
	File dir = new File(dictPath);
	if (!dir.exists()) {
	    dir.mkdirs();
	}
	// The file name of dictFile is prefixed with an identifier derived from the full dictFile path,
	// so dictionaries with the same name in different remote folders map to separate cached files.
	dictPath = String.format("%s%s_%s", dictPath,
		UUID.nameUUIDFromBytes(dictFile.getBytes(StandardCharsets.UTF_8)),
		PathUtils.getFileName(dictFile));
	return dictPath;
    }

    /**
     * Reads a single row set from the input port and builds the output through
     * createOutputColumnSetMetadata. On termination it returns without writing any output. For a
     * failing row, reportErrorAndRun decides whether to skip the row or abort. The result carries
     * the input port's watermark.
     */
    @Override
    protected void innerOperate() {
	PlRowSet rowSet = inputPort.read();
	int i = 0;
	ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
	columnIndexes = ProcessOperatorHelper.bindIndexes(columnSetMetadata,
		columns, null);
	PlRowSet outSet = createRowSet(createOutputColumnSetMetadata(columnSetMetadata));
	for (Object[] row : rowSet.getRows()) {
	    if (getEngineContext().isTermination()) {
		return;
	    }
	    try {
		// i counts every row attempted, including rows that fail, so the row number passed down
		// matches the row's position in the input.
		Object[] out = innerOperate(columnSetMetadata, i++, row);
		outSet.addRow(out);
	    } catch (Throwable t) {
		if (!reportErrorAndRun(row, t)) {
		    throw new OperationInterruptionException(t);
		}
	    }
	}
	outputPort.write(outSet, inputPort.getWaterMark());
    }

    /**
     * The broker reference is cleared in finally even when destroy fails, so a later
     * initializeFileBroker builds a fresh broker.
     */
    @Override
    protected void operatorDestroy() {
	if (fileBroker != null) {
	    try {
		fileBroker.destroy();
	    } catch (IOException e) {
		throw new SengeeRuntimeException(e);
	    } finally {
		fileBroker = null;
	    }
	}
    }

}
