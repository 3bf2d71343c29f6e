// Stand-in for the maker's FtpUFLBroker: hands on to commons-net's FTP client.
package org.gardavan.brackets.ufl.ftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.gardavan.brackets.ufl.RemoteAddress;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.footstone.auth.AuthSettingsService;

/**
 * Files of an FTP server (passive mode, binary), URL "ftp://host[:port]", account in the
 * properties "username" and "password", paths under the base directory. A file is read whole
 * when opened and stored when its stream is flushed or closed, so one control connection serves them all.
 */
public class FtpUFLBroker extends UniformFileBroker {
    protected final RemoteAddress address;
    protected FTPClient ftpClient;

    public FtpUFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath, propParams);
        this.address = new RemoteAddress(url, 21, this.propParams);
    }

    @Override
    public void initialize(AuthSettingsService authSettingsService) throws IOException {
        ftpClient = new FTPClient();
        ftpClient.setControlEncoding("UTF-8");
        ftpClient.connect(address.host, address.port);
        if (!ftpClient.login(address.username, address.password)) {
            String reply = ftpClient.getReplyString();
            ftpClient.disconnect();
            throw new IOException(String.format("Login to '%s' failed: %s", url, reply.trim()));
        }
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
    }

    protected String remote(String path) {
        return RemoteAddress.join(rootPath, path);
    }

    /**
     * The entry of a file, null for a directory or nothing.
     */
    protected FTPFile file(String path) throws IOException {
        String remote = remote(path);
        if (isDirectory(path)) {
            return null;
        }
        FTPFile[] files = ftpClient.listFiles(remote);
        String name = remote.substring(remote.lastIndexOf('/') + 1);
        return files.length == 1 && files[0].isFile() && files[0].getName().endsWith(name) ? files[0] : null;
    }

    public boolean exist(String path) throws IOException {
        return isDirectory(path) || file(path) != null;
    }

    public InputStream openInputStream(String path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!ftpClient.retrieveFile(remote(path), bytes)) {
            throw new FileNotFoundException(String.format("%s: %s", buildUfl(path), ftpClient.getReplyString().trim()));
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    public OutputStream openOutputStream(String path) throws IOException {
        String remote = remote(path);
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                flush();
            }

            /** Stores all that was written so far. */
            public void flush() throws IOException {
                String current = "";
                for (String name : remote.substring(0, remote.lastIndexOf('/')).split("/")) {
                    current += name.isEmpty() ? "" : "/" + name;
                    if (!current.isEmpty() && !ftpClient.changeWorkingDirectory(current)) {
                        ftpClient.makeDirectory(current);
                    }
                }
                if (!ftpClient.storeFile(remote, new ByteArrayInputStream(toByteArray()))) {
                    throw new IOException(String.format("Store '%s' failed: %s", remote, ftpClient.getReplyString().trim()));
                }
            }
        };
    }

    public boolean delete(String path) throws IOException {
        return ftpClient.deleteFile(remote(path));
    }

    public void close() throws IOException {
        if (ftpClient != null && ftpClient.isConnected()) {
            try {
                ftpClient.logout();
            } finally {
                ftpClient.disconnect();
                ftpClient = null;
            }
        }
    }

    public long getSize(String path) throws IOException {
        FTPFile file = file(path);
        return file == null ? -1 : file.getSize();
    }

    public long getLastModifiedTime(String path) throws IOException {
        FTPFile file = file(path);
        return file == null || file.getTimestamp() == null ? 0 : file.getTimestamp().getTimeInMillis();
    }

    public String getOwner(String path) throws IOException {
        FTPFile file = file(path);
        return file == null ? null : file.getUser();
    }

    public boolean isDirectory(String path) throws IOException {
        return ftpClient.changeWorkingDirectory(remote(path));
    }

    public List<String> list(String path) throws IOException {
        String base = path == null || path.isEmpty() || path.equals("/") ? "" : (path.startsWith("/") ? path : "/" + path);
        List<String> paths = new ArrayList<String>();
        for (FTPFile file : ftpClient.listFiles(remote(path))) {
            if (!file.getName().equals(".") && !file.getName().equals("..")) {
                paths.add(base + "/" + file.getName());
            }
        }
        paths.sort(null);
        return paths;
    }
}
