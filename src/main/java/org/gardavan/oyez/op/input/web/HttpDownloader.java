/*
 * Downloads each URL with an HTTP GET and passes the response body on as a stream, plus a record
 * of whether the download worked. presetAttributes reads the charset and whether the body is text
 * or binary. operatorInitialize then builds one target and one downloader, which every call to
 * downloadUrl reuses; each call only swaps the target's URL. The downloader reports back through
 * an inner listener: downloadUrl reads the page it stored, and any failure it throws is caught in
 * downloadUrl. operatorDestroy closes the downloader.
 */
package org.gardavan.oyez.op.input.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.geefen.HttpDataType;
import org.gardavan.geefen.HttpMethod;
import org.gardavan.geefen.downloader.Downloader;
import org.gardavan.geefen.downloader.DownloaderListener;
import org.gardavan.geefen.downloader.factory.GeefenDownloaderFactory;
import org.gardavan.geefen.target.GeefenTarget;
import org.gardavan.geefen.target.Page;
import org.gardavan.geefen.target.RequestSettings;
import org.gardavan.geefen.target.ResponseSettings;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.AbstractWebDownloader;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;

@OpDefiner(name = "HttpDownloader", type = "Input",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        inputPorts = {
                @Port(name = "dataIn", flowDataType = "/", option = true)},
        outputPorts = {
                @Port(name = "streamOut", flowDataType = "/dataStream", option = true),
                @Port(name = "dataOut", flowDataType = "/", option = true)},
        parameters = "",
        compoxes = {})
public class HttpDownloader extends AbstractWebDownloader {
    // Used as the request and response charset, and to encode text bodies when the page reports no
    // charset of its own.
    protected String charset = "utf-8";

    protected HttpDataType resultType;

    // Built once in operatorInitialize and shared by all downloads, so only the URL changes
    // between calls.
    protected GeefenTarget geefenTarget;

    protected Downloader downloader;

    protected GeefenDownloaderFactory downloaderFactory = new GeefenDownloaderFactory();

    // One listener serves every download; its page field holds the most recent successful result.
    protected InnerDownloaderListener downloaderListener = new InnerDownloaderListener();

    public HttpDownloader(FlowNodeMetadata flowNodeMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        this.charset = this.parameters.getParameterValue("charset", "utf-8");
        // Only the exact value "txt" selects HTML; any other value, such as "bin", selects BINARY.
        String v = this.parameters.getParameterValue("resultType", "txt");
        if (v.equals("txt"))
            this.resultType = HttpDataType.HTML;
        else
            this.resultType = HttpDataType.BINARY;
    }

    protected void operatorInitialize() {
        this.hasStreamReaderInNextSteps = hasStreamReaderInNextSteps();
        this.geefenTarget = buildGeefenTarget();
        // The listener is attached before any download, because downloadUrl relies on it to
        // receive the page.
        this.downloader = this.downloaderFactory
                .createStatelessDownloader(false);
        this.downloader.setDownloaderListener(this.downloaderListener);
    }

    protected void operatorDestroy() {
        // The downloader is null if initialization never ran, and an IOException from close is
        // ignored.
        if (this.downloader != null)
            try {
                this.downloader.close();
            } catch (IOException iOException) {}
    }

    protected void downloadUrl(String url, Object[] row) {
        boolean downloaded = true;
        String failureReason = null;
        try {
            ByteArrayInputStream inputStream;
            int size;
            this.geefenTarget.getRequestSettings().setUrl(url);
            this.downloader.download(this.geefenTarget);
            Page page = this.downloaderListener.getPage();
            // A text body is re-encoded to bytes with the page's charset, or with this.charset if
            // the page has none. For example, "é" under a fallback of "utf-8" gives 2 bytes, so
            // size is 2.
            if (page.getRawText() != null) {
                byte[] textBytes = page.getRawText().getBytes(
                        page.getCharset() != null ? page.getCharset() : this.charset);
                inputStream = new ByteArrayInputStream(textBytes);
                size = textBytes.length;
            } else {
                inputStream = new ByteArrayInputStream(page.getRawData());
                size = page.getRawData().length;
            }
            // A page with no MIME type or charset leaves null values here, which HashMap accepts.
            Map<String, String> metas = new HashMap<String, String>();
            metas.put(SengeeOperatorConstants.STREAM_META_TYPE, page.getMimeType());
            metas.put(SengeeOperatorConstants.STREAM_META_CHARSET, page.getCharset());
            writeOutStream(page.getFileName(), url, inputStream,
                    size, metas);
            downloaded = true;
        } catch (Throwable t) {
            downloaded = false;
            failureReason = ExceptionUtils.stackTrace2String(t);
        }
        // This runs exactly once per URL, whether the download succeeded or failed, so every input
        // gets a status record.
        writeOutData(url, downloaded, failureReason);
    }

    protected GeefenTarget buildGeefenTarget() {
        GeefenTarget geefenTarget = new GeefenTarget();
        geefenTarget.setRequestSettings(buildRequestSettings());
        geefenTarget.setResponseSettings(buildResponseSettings(geefenTarget
                .getRequestSettings(), this.resultType));
        return geefenTarget;
    }

    protected RequestSettings buildRequestSettings() {
        RequestSettings requestSettings = new RequestSettings();
        requestSettings.setRequestMethod(HttpMethod.GET);
        requestSettings.setConnTimeout(this.connTimeout);
        requestSettings.setSocketTimeout(this.socketTimeout);
        requestSettings.setCharset(this.charset);
        requestSettings.setRequestHeaders(this.requestHeaders);
        requestSettings.setCookies(this.cookies);
        return requestSettings;
    }

    protected ResponseSettings buildResponseSettings(
            RequestSettings requestSettings, HttpDataType resultType) {
        ResponseSettings responseSettings = new ResponseSettings();
        // The response charset is copied from the request, so both use the same configured
        // charset.
        responseSettings.setCharset(requestSettings.getCharset());
        responseSettings.setDataType(resultType);
        return responseSettings;
    }

    protected class InnerDownloaderListener implements DownloaderListener {
        protected Page page;

        /**
         * The page is kept only until the next download overwrites it.
         */
        public void onSuccess(Page page) {
            this.page = page;
        }

        public void onFailure(GeefenTarget target, int statusCode,
                Throwable throwable) {
            // Failure is thrown rather than stored, so it leaves download() and reaches the catch
            // in downloadUrl, carrying the operator alias and the URL in its message.
            throw new IllegalArgumentException(
                    OperatorsI18nMessageResource.format("00000016.msg",
                            HttpDownloader.this.alias, new Object[] { target
                                    .getRequestSettings().getUrl() }),
                    throwable);
        }

        public Page getPage() {
            return this.page;
        }
    }
}
