/*
 * Lists local files from a configured file set and directory set, then emits one single-row row
 * set per file on the output port. Each row holds the path, an open input stream, the size, the
 * last-modified time, the owner and the metadata. presetAttributes prepares both sets from the
 * parameters. innerOperate then builds the whole list before writing anything, so a file or
 * directory that fails to list aborts the run before any row is emitted.
 */
package org.gardavan.oyez.op.input.stream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.base.io.DefaultResourceLoader;
import org.gardavan.base.io.Resource;
import org.gardavan.base.io.ResourceLoader;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.input.stream.AbstractFileInputDescriptor;
import org.gardavan.sengee.op.input.stream.LocalFileInputDescriptor;
import org.gardavan.sengee.opa.StreamEntry;

public class LocalFileInput extends AbstractFileInput
{
    public LocalFileInput(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * This input builds no feature states.
     */
    @Override
    protected void buildFeatureStates()
    {
        //do nothing
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter)
    {
        presetFileSet(parameters);
        presetDirSet(parameters);
    }

    /**
     * Emits one row set per file. Explicitly listed files go before directory matches, with a 50
     * ms pause after each file. An interrupt during the pause keeps the interrupt flag and ends the loop.
     */
    @Override
    protected void innerOperate()
    {
        // One loader serves every entry in the run.
        DefaultResourceLoader loader = new DefaultResourceLoader();
        List<StreamEntry> fileEntries = listFileEntries();
        for (StreamEntry entry : fileEntries) {
            file2Data(loader, entry);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Entries keep insertion order, with explicit files first and directory matches after. Nothing
     * removes duplicates, so a file that is both listed and matched by a directory pattern is
     * emitted twice.
     */
    protected List<StreamEntry> listFileEntries()
    {
        List<StreamEntry> fileNames = new LinkedList<>();
        listFileEntriesByFileSet(fileNames);
        listFileEntriesByDirSet(fileNames);
        return fileNames;
    }

    protected void listFileEntriesByFileSet(List<StreamEntry> streamNames)
    {
        for (AbstractFileInputDescriptor.FileBean fileBean : fileBeans) {
            StreamEntry fileEntry = new StreamEntry(fileBean.getPath());
            try {
                // File.lastModified and File.length give 0 for a missing file, but Files.getOwner
                // below throws NoSuchFileException, an IOException, so a missing path still fails
                // the listing.
                File file = new File(fileBean.getPath());
                fileEntry.setLastModifiedTime(file.lastModified());
                fileEntry.setStreamSize(file.length());
                Path path = Paths.get(file.getPath());
                // NOFOLLOW_LINKS gives the owner of a symbolic link itself, while the time and
                // size above follow the link to its target.
                String owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS).getName();
                fileEntry.setOwner(owner);
                fileEntry.setStreamMetas(fileBean.getMetadatas());
                streamNames.add(fileEntry);
            } catch (IOException e) {
                throw new OperationRuntimeException(
                        String.format("Get file entry '%s' failed!", fileBean.getPath()), e);
            }
        }
    }

    protected void listFileEntriesByDirSet(List<StreamEntry> streamNames)
    {
        for (AbstractFileInputDescriptor.DirBean dirBean : dirBeans) {
            try {
                // Pattern matching inside the directory is left to LocalDir, and its IOException
                // is rethrown with the pattern in the message.
                LocalFileInputDescriptor.LocalDir localDir = new LocalFileInputDescriptor.LocalDir(dirBean);
                streamNames.addAll(localDir.listFiles());
            } catch (IOException e) {
                throw new OperationRuntimeException(
                        String.format("List file entries in '%s' failed", dirBean.getPattern()), e);
            }
        }
    }

    protected void file2Data(ResourceLoader resourceLoader, StreamEntry fileEntry)
    {
        // The resource is resolved from the stream name, which for listed files is the configured
        // path.
        Resource resource = resourceLoader.getResource(fileEntry.getStreamName());
        InputStream is = null;
        // The stream opened here is not closed in this method; it travels downstream inside the
        // row.
        try {
            is = resource.getInputStream();
        } catch (IOException e) {
            throw new OperationRuntimeException("Get input stream failed!", e);
        }
        PlRowSet rowSet = createRowSet(createColumnSetMetadata());
        // Value order (name, stream, size, modified time, owner, metadata) has to line up with the
        // columns from createColumnSetMetadata.
        rowSet.addRow(new Object[] { fileEntry.getStreamName(), is, fileEntry.getStreamSize(),
                fileEntry.getLastModifiedTime(), fileEntry.getOwner(), fileEntry.getStreamMetas()
        });
        outputPort.write(rowSet);
        // The I/O action is reported here only when the flag says no stream reader follows in the
        // next steps.
        if (!hasStreamReaderInNextSteps) {
            reportIOAction(fileEntry.getStreamName(), fileEntry.getStreamSize());
        }
    }

}
