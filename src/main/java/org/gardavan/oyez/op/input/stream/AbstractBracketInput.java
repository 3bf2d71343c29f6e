/*
 * Reads a configured set of files and directories through a file broker and emits one single-row
 * row set per file. The row carries the file's URL, an open input stream, its size, last-modified
 * time, owner and a metadata map. operatorInitialize must run before innerOperate: it looks up the
 * service settings, builds the broker through the subclass's createBroker, initializes it and
 * registers it on the engine context. innerOperate lists every entry first (explicit files, then
 * directory scans) and then converts them one by one. LocalDir walks a directory and keeps the
 * files whose path matches a regular expression. operatorDestroy releases the broker and then the
 * parent's state.
 */
package org.gardavan.oyez.op.input.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.util.FSConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.input.stream.AbstractFileInputDescriptor;

public abstract class AbstractBracketInput extends AbstractFileInput {
	protected UniformFileBroker fileBroker;

	public AbstractBracketInput(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void operatorInitialize() {
		// The parent's initialization sets settingsService, so a non-null value means an earlier
		// call got that far, and returning here keeps a repeat call from building a second broker.
		if (settingsService != null) {
			return;
		}
		// This must come first, because getServiceSettings dereferences the settingsService that
		// the parent looks up.
		super.operatorInitialize();
		GroupParameter groupParameter = getServiceSettings(getServiceId());
		if (groupParameter == null) {
			throw new OperationRuntimeException(
					String.format("The setting service '%s' is null!",
							getServiceId()));
		}

		UflBrokerConfiguration brokerConfiguration = FSConfigurationUtils
				.readUflBrokerConfiguration(groupParameter);
		fileBroker = createBroker(brokerConfiguration);
		try {
			fileBroker.initialize((AuthSettingsService) getEngineContext()
					.lookupService(AuthSettingsService.class));
			// The broker and its configuration are stored on the engine context under the broker's
			// URL.
			getEngineContext().addProperty(fileBroker.getUrl(),
					"ecp.ds.handle", fileBroker);
			getEngineContext().addProperty(fileBroker.getUrl(),
					"ecp.ds.configuration", brokerConfiguration);
		} catch (IOException e) {
			throw new OperationRuntimeException(String.format(
					"Open file broker '%s' failed!", fileBroker.getUrl()), e);
		}
	}

	protected abstract UniformFileBroker createBroker(
			UflBrokerConfiguration brokerConfiguration);

	@Override
	protected void operatorDestroy() {
		// Returns when no broker was ever created or destroy already ran.
		if (fileBroker == null) {
			return;
		}
		try {
			fileBroker.destroy();
		} catch (IOException e) {
			throw new SengeeRuntimeException(e);
		} finally {
			fileBroker = null;
			super.operatorDestroy();
		}
	}

	protected String getServiceId() {
		return settingServiceParameter.getServiceId();
	}

	protected void innerOperate() {
		// All entries are listed before any row is written, so a listing failure aborts the run
		// with no output at all.
		List<UniformFileEntry> fileEntries = listFileEntries();
		for (UniformFileEntry entry : fileEntries) {
			file2Data(entry);
			try {
				// Pauses 50 ms between files. An interrupt restores the interrupt flag and stops
				// the run.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new OperationInterruptionException(e);
			}
		}
	}

	protected List<UniformFileEntry> listFileEntries() {
		// The order is the fileSet rows in configuration order, followed by each directory's
		// matches in dirSet order.
		List<UniformFileEntry> fileEntries = new LinkedList<UniformFileEntry>();
		listFileEntriesByFileSet(fileEntries);
		listFileEntriesByDirSet(fileEntries);
		return fileEntries;
	}

	protected void listFileEntriesByFileSet(List<UniformFileEntry> fileEntries) {
		for (AbstractFileInputDescriptor.FileBean fileBean : fileBeans) {
			UniformFileEntry uniformFileEntry = new UniformFileEntry();
			// Each file is opened during listing, and one unreadable path aborts the whole
			// listing. Errors inside file2Data, by contrast, go through reportErrorAndRun.
			try {
				UFL ufl = fileBroker.buildUfl(fileBean.getPath());
				uniformFileEntry.uniformFile = fileBroker.openFile(ufl);
				uniformFileEntry.fileMetas = fileBean.getMetadatas();
				fileEntries.add(uniformFileEntry);
			} catch (IOException e) {
				throw new OperationRuntimeException(String.format(
						"Read file '%s' failed!", fileBean.getPath()), e);
			}
		}
	}

	protected void listFileEntriesByDirSet(List<UniformFileEntry> fileEntries) {
		for (AbstractFileInputDescriptor.DirBean dirBean : dirBeans) {
			try {
				// The constructor opens the path and throws IOException when it is not a
				// directory, and that error is rewrapped here with the configured path.
				LocalDir localDir = new LocalDir(fileBroker, dirBean);
				fileEntries.addAll(localDir.listFiles());
			} catch (IOException e) {
				throw new OperationRuntimeException(String.format(
						"Read directory '%s' failed!", dirBean.getPath()), e);
			}
		}
	}

	protected void file2Data(UniformFileEntry fileEntry) {
		InputStream is = null;
		UniformFile uniformFile = fileEntry.uniformFile;
		try {
			is = uniformFile.getInputStream();
			PlRowSet rowSet = createRowSet(createColumnSetMetadata());
			// The value order must match createColumnSetMetadata(): URL string, stream, size,
			// last-modified time, owner, metadata map. Once written, the stream is handed
			// downstream and is not closed here.
			rowSet.addRow(new Object[] { uniformFile.getUfl().getUfl(), is,
					uniformFile.getSize(), uniformFile.getLastModifiedTime(), uniformFile.getOwner(), fileEntry.fileMetas });
			// Once write returns, the stream belongs downstream. Clearing the local makes the
			// catch block close it only when the failure came before the row was handed off.
			outputPort.write(rowSet);
			is = null;

			// The read is reported here only when no connected downstream node is a
			// BaseStreamReaderOperator.
			if (!hasStreamReaderInNextSteps) {
				reportIOAction(uniformFile.getUfl().getUfl(),
						uniformFile.getSize());
			}
		} catch (Throwable t) {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ce) {
					// ignore close failure
				}
			}
			// Any Throwable lands here. When reportErrorAndRun returns true, innerOperate moves on
			// to the next file; when it returns false, the whole run stops.
			if (!reportErrorAndRun(fileEntry.uniformFile.getUfl().toString(),
					t)) {
				throw new OperationInterruptionException(t);
			}
		}
	}

	/**
	 * Entries from one directory all share the same metadata map taken from their DirBean.
	 */
	protected static class UniformFileEntry {
		public UniformFile uniformFile;
		public Map<String, Object> fileMetas;
	}

	public static class LocalDir {
		protected AbstractFileInputDescriptor.DirBean dirBean;
		protected UniformFile dir;
		protected Pattern pattern;

		public LocalDir(UniformFileBroker fileBroker,
				AbstractFileInputDescriptor.DirBean dirBean)
				throws IOException {
			this.dirBean = dirBean;
			dir = fileBroker.openFile(fileBroker
					.buildUfl(dirBean.getPath()));
			if (!dir.isDirectory()) {
				throw new IOException(String.format("'%s' is not a directory!",
						dirBean.getPath()));
			}
			// This runs once per directory. An invalid pattern throws PatternSyntaxException,
			// which is not an IOException, so the caller's catch does not wrap it.
			pattern = Pattern.compile(dirBean.getPattern());
		}

		public List<UniformFileEntry> listFiles() throws IOException {
			List<UniformFileEntry> fileEntries = new LinkedList<UniformFileEntry>();
			listFiles(dir, fileEntries);
			return fileEntries;
		}

		protected void listFiles(UniformFile dir,
				List<UniformFileEntry> fileEntries) throws IOException {
			// Directories themselves are never emitted. They are descended into only when
			// includeSubDir is set, and the recursion goes as deep as the directory tree.
			for (UniformFile file : dir.listFiles(FileType.ALL)) {
				if (file.isDirectory()) {
					if (dirBean.isIncludeSubDir()) {
						listFiles(file, fileEntries);
					}
					continue;
				}
				Matcher matcher = pattern.matcher(file.getUfl().getPath());
				// find() matches anywhere in the path, so the pattern "csv" also accepts
				// "/in/a.csv.bak". A suffix-only match needs an anchor, as in "\.csv$".
				if (matcher.find()) {
					UniformFileEntry uniformFileEntry = new UniformFileEntry();
					uniformFileEntry.uniformFile = file;
					uniformFileEntry.fileMetas = dirBean.getMetadatas();
					fileEntries.add(uniformFileEntry);
				}
			}
		}
	}
}
