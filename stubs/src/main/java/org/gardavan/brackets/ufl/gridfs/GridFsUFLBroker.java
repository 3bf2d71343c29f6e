// Stand-in for the maker's GridFsUFLBroker: only the members this project calls.
package org.gardavan.brackets.ufl.gridfs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.footstone.auth.AuthSettingsService;

/**
 * Keeps files in a GridFS bucket through the real MongoDB driver. The broker's URL (such as
 * "gridfs://oyez") only names it; the properties "mongoUrl" (the server, "mongodb://host:port"),
 * "database" and "bucket" (default "fs") say where the files are. A path is a file name under the
 * base directory ("a/b.txt" with base "/data" is the GridFS file "/data/a/b.txt"); folders are the
 * name's "/" parts. Writing a name replaces the files of that name.
 */
public class GridFsUFLBroker extends UniformFileBroker {
    protected MongoClient client;
    protected GridFSBucket bucket;

    public GridFsUFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath == null || rootPath.isEmpty() ? "/" : rootPath, propParams);
    }

    public void initialize(AuthSettingsService authSettingsService) throws IOException {
        String mongoUrl = propParams.get("mongoUrl");
        String database = propParams.get("database");
        if (mongoUrl == null || mongoUrl.isEmpty() || database == null || database.isEmpty()) {
            throw new IOException(String.format("The GridFS settings of '%s' need 'mongoUrl' and 'database'!", url));
        }
        client = MongoClients.create(mongoUrl);
        bucket = GridFSBuckets.create(client.getDatabase(database), propParams.getOrDefault("bucket", "fs"));
    }

    /** The GridFS file name of a path: the base directory and the path joined by one "/". */
    protected String fileName(String path) {
        String p = path == null ? "" : path.replace('\\', '/').replaceAll("^/+", "");
        String base = rootPath.replace('\\', '/').replaceAll("/+$", "");
        return base + "/" + p;
    }

    protected GridFSFile find(String path) {
        return bucket.find(Filters.eq("filename", fileName(path))).sort(Sorts.descending("uploadDate")).first();
    }

    public boolean exist(String path) throws IOException {
        return find(path) != null || isDirectory(path);
    }

    public InputStream openInputStream(String path) throws IOException {
        GridFSFile file = find(path);
        if (file == null) {
            throw new FileNotFoundException(buildUfl(path).getUfl());
        }
        return bucket.openDownloadStream(file.getObjectId());
    }

    public OutputStream openOutputStream(String path) throws IOException {
        delete(path);
        return bucket.openUploadStream(fileName(path));
    }

    public boolean delete(String path) throws IOException {
        List<GridFSFile> files = bucket.find(Filters.eq("filename", fileName(path))).into(new ArrayList<GridFSFile>());
        for (GridFSFile file : files) {
            bucket.delete(file.getObjectId());
        }
        return !files.isEmpty();
    }

    public long getSize(String path) throws IOException {
        GridFSFile file = find(path);
        return file == null ? -1 : file.getLength();
    }

    public long getLastModifiedTime(String path) throws IOException {
        GridFSFile file = find(path);
        return file == null ? 0 : file.getUploadDate().getTime();
    }

    public boolean isDirectory(String path) throws IOException {
        String dir = fileName(path).replaceAll("/+$", "") + "/";
        return bucket.find(Filters.regex("filename", "^" + Pattern.quote(dir))).first() != null;
    }

    /** The files and folders directly under a folder, as paths relative to the base directory. */
    public List<String> list(String path) throws IOException {
        String dir = fileName(path).replaceAll("/+$", "") + "/";
        String base = fileName("").replaceAll("/+$", "");
        TreeSet<String> names = new TreeSet<String>();
        for (GridFSFile file : bucket.find(Filters.regex("filename", "^" + Pattern.quote(dir)))) {
            String rest = file.getFilename().substring(dir.length());
            int slash = rest.indexOf('/');
            names.add((dir + (slash < 0 ? rest : rest.substring(0, slash))).substring(base.length()));
        }
        return new ArrayList<String>(names);
    }

    public void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
