/*
 * Loads a dictionary file that subclasses turn into lookup data. presetAttributes reads the
 * dictFile and charset parameters. On initialization, operatorInitialize lazily builds a file
 * broker from the "sengee_fs_settings" settings, copies the remote file into a local cache when
 * the cache is missing or older, and then calls the subclass's loadDict. presetAttributes must run
 * before operatorInitialize, because an empty dictFile skips the broker, the download and loadDict
 * entirely. operatorDestroy releases the broker so that a later initialization builds a new one.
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
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.util.io.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDictDependencyOperator
    extends BaseProcessOperator
{
  private static Logger logger = LoggerFactory
      .getLogger(AbstractDictDependencyOperator.class);
  /**
   * Remote path of the dictionary, resolved through the broker with buildUfl; it also seeds the
   * cache file name.
   */
  protected String dictFile;
  /**
   * Set by downloadDict to the cached copy's path, so loadDict implementations can read it because
   * downloadDict always runs first.
   */
  protected String localDictFile;
  protected String charset = null;
  /**
   * Created at most once by initializeFileBroker and reset to null in operatorDestroy.
   */
  protected UniformFileBroker fileBroker;

  public AbstractDictDependencyOperator(FlowNodeMetadata operatorMetadata,
                                        FlowNode parent,
                                        EngineContext engineContext)
  {
    super(operatorMetadata, parent, engineContext);
  }

  @Override
  protected void presetAttributes(GroupParameter groupParameter)
  {
    // An absent dictFile defaults to empty, which makes operatorInitialize return before any
    // broker is created.
    dictFile = parameters.getParameterValue("dictFile", "");
    charset = parameters.getParameterValue("charset", "utf-8");
  }

  @Override
  protected void buildFeatureStates()
  {

  }

  @Override
  protected void operatorInitialize()
  {
    if (dictFile.isEmpty()) {
      return;
    }
    initializeFileBroker();
    // Downloading must precede loading so that localDictFile is set and the file exists; an
    // IOException from either step is reported with the broker URL.
    try {
      downloadDict();
      loadDict();
    }
    catch (IOException e) {
      throw new OperationRuntimeException(
          OperatorsI18nMessageResource.format("00000019.msg", alias,
              fileBroker.getUrl()),
          e);
    }
  }

  protected void initializeFileBroker()
  {
    // Reuses an existing broker, so calling this again before operatorDestroy opens nothing new.
    if (fileBroker != null) {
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
      // A broker that fails to initialize is reported with the same message and URL as a failed
      // download.
      fileBroker.initialize(
          (AuthSettingsService) getEngineContext().lookupService(AuthSettingsService.class));
    }
    catch (IOException e) {
      throw new OperationRuntimeException(
          OperatorsI18nMessageResource.format("00000019.msg", alias,
              fileBroker.getUrl()),
          e);
    }
  }

  /**
   * 将字典文件下载到本地缓存目录，本地文件较旧时重新下载
   * 
   */
  protected void downloadDict()
      throws IOException
  {
    localDictFile = getLocalDictFilePath();
    File file = new File(localDictFile);
    UniformFile uniformFile = fileBroker
        .openFile(fileBroker.buildUfl(dictFile));
    // A missing cache file is always fetched.
    if (!file.exists()) {
      FileUtils.copyInputStreamToFile(uniformFile.getInputStream(), file);
    }
    else {
      long lastModifiedTime = file.lastModified();
      // The file is downloaded again only when the local copy is strictly older; for example,
      // local 1000 and remote 2000 copies it, while equal times keep the cache.
      if (lastModifiedTime < uniformFile.getLastModifiedTime()) {
        FileUtils.copyInputStreamToFile(uniformFile.getInputStream(), file);
      }
    }
  }

  protected abstract void loadDict()
      throws IOException;

  protected String getLocalDictFilePath()
  {
    // The cache path and the file name are joined with no separator between them. The file name
    // is prefixed with an identifier derived from the full dictFile path, so dictionaries with the
    // same name in different remote folders map to separate cached files.
    return String.format("%s%s_%s", getResourceCachePath("dict"),
        UUID.nameUUIDFromBytes(dictFile.getBytes(StandardCharsets.UTF_8)),
        PathUtils.getFileName(dictFile));
  }

  @Override
  protected void operatorDestroy()
  {
    if (fileBroker != null) {
      try {
        fileBroker.destroy();
      }
      catch (IOException e) {
        throw new SengeeRuntimeException(e);
      }
      finally {
        // Cleared in finally, so even a failed destroy leaves the broker null and the next
        // initializeFileBroker builds a new one.
        fileBroker = null;
      }
    }
  }

}
