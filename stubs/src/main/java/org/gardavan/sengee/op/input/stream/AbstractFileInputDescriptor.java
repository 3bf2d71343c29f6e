// Stand-in for the maker's AbstractFileInputDescriptor: only the members this project calls.
package org.gardavan.sengee.op.input.stream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The file inputs' parameter rows: explicit files and directories to scan.
 */
public abstract class AbstractFileInputDescriptor {
    /**
     * One explicit file and the metadata its stream carries (none: an empty map).
     */
    public static class FileBean {
        protected String path;
        protected Map<String, Object> metadatas = new LinkedHashMap<String, Object>();

        public FileBean(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public Map<String, Object> getMetadatas() {
            return metadatas;
        }

        public void setMetadatas(Map<String, Object> metadatas) {
            this.metadatas = metadatas;
        }
    }

    /**
     * One directory: the files whose path matches the pattern (a regular expression found
     * anywhere in the path), optionally in its subdirectories too.
     */
    public static class DirBean extends FileBean {
        protected String pattern;
        protected boolean includeSubDir;

        public DirBean(String path, String pattern) {
            super(path);
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }

        public boolean isIncludeSubDir() {
            return includeSubDir;
        }

        public void setIncludeSubDir(boolean includeSubDir) {
            this.includeSubDir = includeSubDir;
        }
    }
}
