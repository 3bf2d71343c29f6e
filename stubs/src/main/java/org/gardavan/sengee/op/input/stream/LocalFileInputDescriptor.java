// Stand-in for the maker's LocalFileInputDescriptor: only the members this project calls.
package org.gardavan.sengee.op.input.stream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.gardavan.sengee.opa.StreamEntry;

/**
 * Directory scans of the local file system.
 */
public abstract class LocalFileInputDescriptor extends AbstractFileInputDescriptor {
    /**
     * One configured local directory; its files whose path matches the pattern (found anywhere in
     * the path) become stream entries named by their path, sorted by name.
     */
    public static class LocalDir {
        protected DirBean dirBean;
        protected File dir;
        protected Pattern pattern;

        public LocalDir(DirBean dirBean) throws IOException {
            this.dirBean = dirBean;
            this.dir = new File(dirBean.getPath());
            if (!dir.isDirectory()) {
                throw new IOException(String.format("'%s' is not a directory!", dirBean.getPath()));
            }
            this.pattern = Pattern.compile(dirBean.getPattern());
        }

        public List<StreamEntry> listFiles() throws IOException {
            List<StreamEntry> entries = new LinkedList<StreamEntry>();
            listFiles(dir, entries);
            return entries;
        }

        protected void listFiles(File dir, List<StreamEntry> entries) throws IOException {
            File[] files = dir.listFiles();
            if (files == null) {
                throw new IOException(String.format("List '%s' failed!", dir));
            }
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    if (dirBean.isIncludeSubDir()) {
                        listFiles(file, entries);
                    }
                    continue;
                }
                if (!pattern.matcher(file.getPath()).find()) {
                    continue;
                }
                StreamEntry entry = new StreamEntry(file.getPath());
                entry.setStreamSize(file.length());
                entry.setLastModifiedTime(file.lastModified());
                entry.setOwner(Files.getOwner(file.toPath(), LinkOption.NOFOLLOW_LINKS).getName());
                entry.setStreamMetas(dirBean.getMetadatas());
                entries.add(entry);
            }
        }
    }
}
