/*
 * Abstract operator that reranks a whole batch of texts through one HTTP request. It reads every
 * input row and takes the text from the column named by columnName. It sends the list of texts to
 * the service, then writes the input rows in the order the service returns, each with a score
 * appended. Subclasses build the request from the text list, check the response and parse it into
 * (row index, score) pairs. The row-level overloads inherited from AbstractMooWeb are left empty.
 */
package org.gardavan.oyez.op.moo.rank.txt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.gardavan.base.lang.Pair;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractMooWeb;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;
import org.gardavan.util.http.HttpClientHelper;

/**
 * web重排
 *
 * <web-text-rank></web-text-rank>
 */
public abstract class WebTextRank extends AbstractMooWeb
{
    protected String columnName;
    /**
     * Stays -1 until preBindColumnSetMetadata resolves columnName against the input metadata.
     */
    protected int columnIndex = -1;

    public WebTextRank(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata)
    {
        return MooColumnSetMetadataLibrary.createRankMetadata(columnSetMetadata);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter)
    {
        super.presetAttributes(groupParameter);
        this.columnName = parameters.getParameterValue("columnName");
    }

    @Override
    protected void innerOperate()
    {
        // All input is read before any request, so one request covers the full row set.
        PlRowSet rowSet = this.readAll(inputPort);
        preBindColumnSetMetadata(rowSet.getColumnSetMetadata());

        List<String> texts = new ArrayList<String>(rowSet.getRowsCount());
        for (Object[] row : rowSet.getRows()) {
            // On termination the method returns before any request is sent and nothing is written.
            if (getEngineContext().isTermination()) {
                return;
            }
            // The cell must be a String; any other type fails the cast.
            texts.add((String) row[columnIndex]);
        }
        innerOperate(rowSet, texts);
    }

    protected void innerOperate(PlRowSet plRowSet, List<String> texts)
    {
        Map<String, Object> requestParams = preDealRequestParams(texts,
                modelParamMap);

        Map<String, String> reqParams = buildRequestParams(requestParams);
        HttpUriRequest httpUriRequest = null;
        try {
            httpUriRequest = HttpClientHelper.buildHttpUriRequest(requestUrl,
                    getRequestBuilder(), reqParams,
                    buildHeaderMap(requestParams),
                    buildHttpEntity(requestParams), "utf-8");
            request(httpUriRequest, plRowSet, requestParams);
        }
        catch (UnsupportedEncodingException e) {
            // 不可能发生
        }
    }

    /**
     * 请求参数预加工
     * 
     * @param texts
     * @param requestParams
     * @return
     */
    protected abstract Map<String, Object> preDealRequestParams(
            List<String> texts, Map<String, Object> requestParams);

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] row,
            Map<String, Object> requestParams)
    {
        // 此方法不会被调用，不用实现
        return null;
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest,
            ColumnSetMetadata columnSetMetadata, Object[] objects,
            Map<String, Object> requestParams)
    {
        // 此方法不会被调用，不用实现
    }

    protected void request(HttpUriRequest httpUriRequest, PlRowSet plRowSet,
            Map<String, Object> requestParams)
    {
        PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary
                .createRankMetadata(plRowSet.getColumnSetMetadata()));

        try {
            Object response = this.doRequest(requestUrl, httpUriRequest);
            this.reportBankSlip(response);

            List<Pair<Integer, Double>> rankedTexts = this.rankTexts(response);
            // Each key is an index into the input rows. Rows the service leaves out are dropped,
            // and repeated keys repeat rows.
            for (Pair<Integer, Double> pair : rankedTexts) {
                // Termination inside the loop returns without writing the partial output.
                if (getEngineContext().isTermination()) {
                    return;
                }
                // Example: input row [7, "abc"] at index 1 with pair (1, 0.9) becomes [7, "abc",
                // 0.9].
                Object[] row = plRowSet.getRow(pair.getKey());
                Object[] out = new Object[row.length + 1];
                System.arraycopy(row, 0, out, 0, row.length);
                out[row.length] = pair.getValue();
                outSet.addRow(out);
            }
        }
        catch (IOException e) {
            throw new SengeeRuntimeException(e);
        }

        outputPort.write(outSet, inputPort.getWaterMark());
    }

    @Override
    protected void preBindColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata)
    {
        columnIndex = columnSetMetadata.getColumnIndex(columnName);
        // An unknown column name fails here, before any text is read.
        if (columnIndex == -1) {
            throw new OperationRuntimeException(
                    String.format("There is no column named '%s'!",
                            columnName));
        }
    }

    /**
     * 校验响应是否正确
     * 
     * @param response
     */
    protected abstract void reportBankSlip(Object response);

    /**
     * 抽取文本排名结果
     * 
     * @param response
     * @return
     */
    protected abstract List<Pair<Integer, Double>> rankTexts(Object response);
}
