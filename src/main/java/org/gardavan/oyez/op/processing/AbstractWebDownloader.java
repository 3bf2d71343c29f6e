/*
 * Fetches URLs over HTTP and emits results on two outputs: "streamOut" carries one row per
 * downloaded stream, and the other output carries per-URL status rows. The url parameter is parsed
 * as an expression. A constant is fetched as is, otherwise the URL is evaluated for each input row
 * after the expression is bound to the input's column names. Without an upstream connection, the
 * operator runs once, tracked by the downloaded flag. doRequest and toResponseObject buffer each
 * response into a map, and subclasses implementing downloadUrl publish results through
 * writeOutStream and writeOutData.
 */
package org.gardavan.oyez.op.processing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.gardavan.base.lang.Pair;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowConnection;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.moql.operand.constant.Constant;
import org.gardavan.oyez.op.BaseStreamReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.OutputColumnSetMetadataCreator;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.datax.util.ExpressionFactory;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.processing.AbstractWebDownloaderDescriptor;
import org.gardavan.util.http.HttpClientHelper;
import org.gardavan.util.http.HttpResponseHelper;
import org.gardavan.util.io.InputStreamUtils;

public abstract class AbstractWebDownloader
    extends AbstractWebOperator
{
  public static String PARAM_URL = "url";
  public static final String PARAM_CONN_TIMEOUT = "connTimeout";
  public static final String PARAM_SOCKET_TIMEOUT = "socketTimeout";
  public static String PARAM_REQUEST_HEADERS = "requestHeaders";
  public static String PARAM_COOKIES = "cookies";
  /**
   * Fallback for both timeout parameters when they are absent.
   */
  public static final int DEFAULT_TIMEOUT = 5000;
  protected OyezOutputPort dataOut;
  /**
   * True when the url expression parses to a Constant; input rows are then ignored for URL
   * building.
   */
  protected boolean constantMode = false;
  protected Operand urlOperand;
  protected int connTimeout;
  protected int socketTimeout;
  protected Map<String, String> requestHeaders;
  protected Map<String, String> cookies;
  /**
   * Used only when the input port has no incoming connection, where it limits the operator to a
   * single download.
   */
  protected boolean downloaded = false;
  /**
   * Cached at initialization so that writeOutStream does not walk the connections for every
   * stream.
   */
  protected boolean hasStreamReaderInNextSteps = false;
  protected DownloaderMetadataCreator downloaderMetadataCreator = new DownloaderMetadataCreator();

  public AbstractWebDownloader(FlowNodeMetadata operatorMetadata,
                               FlowNode parent,
                               EngineContext engineContext)
  {
    super(operatorMetadata, parent, engineContext);
  }

  @Override
  protected void checkPorts()
  {
    if (inputPorts.size() != 1) {
      throw new IllegalArgumentException(String
          .format("Operator '%s' should has only 1 input port!", alias));
    }
    inputPort = (OyezInputPort) inputPorts.iterator().next();
    if (outputPorts.size() != 2) {
      throw new IllegalArgumentException(String
          .format("Operator '%s' should has only 2 output port!", alias));
    }
    // The port named "streamOut" receives streams, and the remaining output receives status rows.
    for (FlowPort outPort : outputPorts) {
      if (outPort.getName().equals("streamOut")) {
        this.outputPort = (OyezOutputPort) outPort;
      }
      else {
        this.dataOut = (OyezOutputPort) outPort;
      }
    }
  }

  @Override
  protected void presetAttributes(GroupParameter groupParameter)
  {
    super.presetAttributes(groupParameter);

    String url = parameters.getParameterValue(PARAM_URL, "");
    try {
      // A MoqlException while parsing the url expression stops configuration with a runtime
      // exception.
      urlOperand = ExpressionFactory.createExpression(url);
      if (urlOperand instanceof Constant) {
        constantMode = true;
      }
    }
    catch (MoqlException e) {
      throw new SengeeRuntimeException(e);
    }
    connTimeout = parameters.getParameterValueAsInt(PARAM_CONN_TIMEOUT,
        DEFAULT_TIMEOUT);
    socketTimeout = parameters.getParameterValueAsInt(PARAM_SOCKET_TIMEOUT,
        DEFAULT_TIMEOUT);
    requestHeaders = readMapTable(
        (TableParameter) parameters.getParameter(PARAM_REQUEST_HEADERS));
    cookies = readMapTable(
        (TableParameter) parameters.getParameter(PARAM_COOKIES));
  }

  @Override
  protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata)
  {
    return null;
  }

  @Override
  protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
                                  int index,
                                  Object[] row)
  {
    return new Object[0];
  }

  @Override
  protected void operatorInitialize()
  {
    super.operatorInitialize();
    // Computed once after the parent initialization and reused by every writeOutStream call.
    hasStreamReaderInNextSteps = hasStreamReaderInNextSteps();
  }

  protected boolean hasStreamReaderInNextSteps()
  {
    // Only direct successors on streamOut are checked, and a single stream reader among them is
    // enough.
    for (FlowConnection flowConnection : outputPort.getToConnections()) {
      FlowNode flowNode = flowConnection.getDestinationPort().getOwner();
      if (flowNode instanceof BaseStreamReaderOperator) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void isValidate(String name, Object value)
  {

  }

  @Override
  protected boolean isReady()
  {
    // With an upstream connection, readiness follows the input; without one, the operator is ready
    // until its single download has run.
    if (inputPort.hasFromConnections()) {
      return inputPort.isReady();
    }
    else {
      return !downloaded;
    }
  }

  @Override
  protected Object doRequest(String uri, HttpUriRequest httpUriRequest)
      throws IOException
  {
    // A new client is built for each request, with a redirect strategy and the inherited proxy,
    // and it is closed in the finally block.
    CloseableHttpClient httpClient = HttpClientHelper
        .generateClient(null, null,
            new HttpClientHelper.DefaultRedirectStrategy(), httpProxy);
    CloseableHttpResponse httpResponse = null;
    try {
      httpResponse = httpClient.execute(httpUriRequest);
      // toResponseObject builds a HashMap here, so the cast holds and streamName can be added,
      // taken from the URI and the response.
      Map<String, Object> responseMap = (Map<String, Object>) toResponseObject(
          httpResponse);
      responseMap.put("streamName",
          HttpResponseHelper.extractFileName(uri, httpResponse));
      return responseMap;
    }
    finally {
      // The nested finally closes the client even if draining or closing the response throws.
      try {
        if (httpResponse != null) {
          EntityUtils.consumeQuietly(httpResponse.getEntity());
          httpResponse.close();
        }
      }
      finally {
        httpClient.close();
      }
    }
  }

  @Override
  protected Object toResponseObject(HttpResponse httpResponse)
      throws IOException
  {
    Map<String, Object> responseMap = new HashMap<>();
    Map<String, String> metas = new HashMap<>();
    Pair<String, String> contentType = HttpResponseHelper
        .getContentType(httpResponse);
    metas.put(SengeeOperatorConstants.STREAM_META_TYPE, contentType.getKey());
    metas.put(SengeeOperatorConstants.STREAM_META_CHARSET,
        contentType.getValue());
    responseMap.put("streamMetas", metas);
    InputStream contentStream = HttpResponseHelper
        .getResponseStream(httpResponse);
    // The whole body is read into memory before doRequest closes the response, so the returned
    // ByteArrayInputStream stays readable afterwards; streamSize is its byte length, for example
    // 2048 for a 2048-byte body.
    byte[] bytes = InputStreamUtils.readInputStream(contentStream, -1);
    responseMap.put("dataStream", new ByteArrayInputStream(bytes));
    responseMap.put("streamSize", bytes.length);
    return responseMap;
  }

  @Override
  protected boolean hasMoreData()
  {
    // Mirrors isReady: with upstream data it defers to the input, otherwise it reports more data
    // until the one download is done.
    if (inputPort.hasFromConnections()) {
      return hasMoreData(inputPort);
    }
    else {
      return !downloaded;
    }
  }

  @Override
  protected void innerOperate()
  {
    if (inputPort.hasFromConnections()) {
      PlRowSet plRowSet = inputPort.read();
      // The URL expression needs bound column names before download evaluates it against the rows.
      preBindColumnSetMetadata(plRowSet.getColumnSetMetadata());
      download(plRowSet, constantMode);
    }
    else {
      // The flag is set before downloading, so the operator does not retry a download that throws.
      downloaded = true;
      download(null, constantMode);
    }
  }

  @Override
  protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata)
  {
    super.preBindColumnSetMetadata(columnSetMetadata);

    // A constant needs no binding, and the guard binds only on the first batch.
    if (!constantMode && !urlOperand.isBinded()) {
      urlOperand.bind(ColumnSetMetadataUtils.getColumnNames(columnSetMetadata));
    }
  }

  protected void download(PlRowSet plRowSet, boolean constantMode)
  {
    if (!constantMode) {
      for (Object[] row : plRowSet.getRows()) {
        // The expression is evaluated per row and cast to String, and each row goes to downloadUrl
        // with its URL.
        String url = (String) urlOperand.operate(row);
        downloadUrl(url, row);
      }
    }
    else {
      // String.valueOf turns a non-string constant into text; no row applies, so null is passed.
      downloadUrl(String.valueOf(urlOperand.getValue()), null);
    }
  }

  protected abstract void downloadUrl(String url, Object[] row);

  protected void writeOutStream(String streamName,
                                String url,
                                InputStream inputStream,
                                int size,
                                Map<String, String> metaMap)
  {
    PlRowSet plRowSet = new GeneralPlRowSet(outputPort.getName(),
        AbstractWebDownloaderDescriptor.createDownloadedStreamMetadata());
    // The row follows the descriptor's downloaded-stream columns; slots 3 and 4 are left null.
    Object[] row = new Object[7];
    row[0] = url;
    row[1] = inputStream;
    row[2] = size;
    row[5] = metaMap;
    row[6] = streamName;
    plRowSet.addRow(row);
    // The watermark comes from the input port even when it has no upstream connection.
    outputPort.write(plRowSet, inputPort.getWaterMark());

    // The input IO action is reported here only when no stream reader follows, using the given
    // size.
    if (!hasStreamReaderInNextSteps) {
      reportIOAction(null, IOType.INPUT, MediaType.DATAOBJECT, "*", url, null,
          -1, size);
    }
  }

  protected void writeOutData(String url,
                              boolean downloaded,
                              String failureReason)
  {
    // Status rows hold the URL, a success flag and a failure reason, and are written in batches of
    // the engine's row batch size.
    Object[] row = new Object[3];
    row[0] = url;
    row[1] = downloaded;
    row[2] = failureReason;
    dataOut.writeWithRowBatch(downloaderMetadataCreator, row,
        inputPort.getWaterMark(), getEngineContext().getRowBatchSize());
  }

  /**
   * Ignores the requested name and always returns the downloader's status metadata for dataOut.
   */
  protected class DownloaderMetadataCreator
      implements OutputColumnSetMetadataCreator
  {
    @Override
    public ColumnSetMetadata createColumnSetMetadata(String name)
    {
      return AbstractWebDownloaderDescriptor.createDownloadedMetadata();
    }
  }
}
