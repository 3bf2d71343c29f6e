// Stand-in for the maker's SFtpUFLBroker: hands on to Apache MINA sshd's SFTP client.
package org.gardavan.brackets.ufl.sftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;
import org.gardavan.brackets.ufl.RemoteAddress;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.footstone.auth.AuthSettingsService;

/**
 * Files of an SFTP server, URL "sftp://host[:port]", account in the properties "username" and
 * "password", paths under the base directory. A file is read whole when opened and stored when
 * its stream is flushed or closed, so several can be open at once.
 */
public class SFtpUFLBroker extends UniformFileBroker {
    protected static final long TIMEOUT = 10000;
    protected final RemoteAddress address;
    protected SshClient sshClient;
    protected ClientSession session;
    protected SftpClient sftpClient;

    public SFtpUFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath, propParams);
        this.address = new RemoteAddress(url, 22, this.propParams);
    }

    @Override
    public void initialize(AuthSettingsService authSettingsService) throws IOException {
        sshClient = SshClient.setUpDefaultClient();
        sshClient.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        sshClient.start();
        session = sshClient.connect(address.username, address.host, address.port).verify(TIMEOUT).getSession();
        if (address.password != null) {
            session.addPasswordIdentity(address.password);
        }
        session.auth().verify(TIMEOUT);
        sftpClient = SftpClientFactory.instance().createSftpClient(session);
    }

    protected String remote(String path) {
        return RemoteAddress.join(rootPath, path);
    }

    protected SftpClient.Attributes stat(String path) throws IOException {
        try {
            return sftpClient.stat(remote(path));
        } catch (SftpException e) {
            if (e.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) {
                return null;
            }
            throw e;
        }
    }

    public boolean exist(String path) throws IOException {
        return stat(path) != null;
    }

    public InputStream openInputStream(String path) throws IOException {
        try (InputStream is = sftpClient.read(remote(path))) {
            return new ByteArrayInputStream(is.readAllBytes());
        }
    }

    public OutputStream openOutputStream(String path) throws IOException {
        String remote = remote(path);
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                flush();
            }

            /** Stores all that was written so far. */
            public void flush() throws IOException {
                mkdirs(remote.substring(0, remote.lastIndexOf('/') + 1));
                try (OutputStream os = sftpClient.write(remote)) {
                    writeTo(os);
                }
            }
        };
    }

    protected void mkdirs(String dir) throws IOException {
        String current = "";
        for (String name : dir.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            current += "/" + name;
            if (!existsAbsolute(current)) {
                try {
                    sftpClient.mkdir(current);
                } catch (SftpException e) {
                    // another broker may have made it meanwhile
                    if (!existsAbsolute(current)) {
                        throw e;
                    }
                }
            }
        }
    }

    protected boolean existsAbsolute(String remotePath) throws IOException {
        try {
            sftpClient.stat(remotePath);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    public boolean delete(String path) throws IOException {
        if (!exist(path)) {
            return false;
        }
        sftpClient.remove(remote(path));
        return true;
    }

    public void close() throws IOException {
        if (sftpClient != null) {
            sftpClient.close();
            session.close();
            sshClient.stop();
            sftpClient = null;
        }
    }

    public long getSize(String path) throws IOException {
        return stat(path).getSize();
    }

    public long getLastModifiedTime(String path) throws IOException {
        return stat(path).getModifyTime().toMillis();
    }

    public String getOwner(String path) throws IOException {
        SftpClient.Attributes attributes = stat(path);
        return attributes.getOwner() != null ? attributes.getOwner() : String.valueOf(attributes.getUserId());
    }

    public boolean isDirectory(String path) throws IOException {
        SftpClient.Attributes attributes = stat(path);
        return attributes != null && attributes.isDirectory();
    }

    public List<String> list(String path) throws IOException {
        List<String> paths = new ArrayList<String>();
        String base = path == null || path.isEmpty() || path.equals("/") ? "" : (path.startsWith("/") ? path : "/" + path);
        for (SftpClient.DirEntry entry : sftpClient.readDir(remote(path))) {
            if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                paths.add(base + "/" + entry.getFilename());
            }
        }
        paths.sort(null);
        return paths;
    }
}
