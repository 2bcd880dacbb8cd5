/*
 * Reads, writes and renames files on an SMB share through jcifs, using a configured server and
 * folder. Each remote method builds an smb URL with getPath (server, folder and file name joined)
 * and a new NTLM authentication from the stored credentials. Errors are logged and reported as
 * false, null or 0, not thrown. The class checks existence and size, copies a whole remote file to
 * local disk, and reads part of a file into bytes that loadUsingBufferSmb can split into lines. It
 * also appends text, probes write access with a write followed by a delete, and renames files.
 * copyFromTo and getFolderFromPath work only on local paths and strings.
 */
package zenvifen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jcifs.smb.NtlmAuthenticator;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

@SuppressWarnings("deprecation")
public class SmbManager extends NtlmAuthenticator {

    /**
     * Set once by a constructor. domain stays null with the four-argument constructor and is then
     * sent as an empty string.
     */
    String user, password, server, folder, domain;

    /**
     * initializes the SmbManager class using the
     * elvis detail
     *
     * @param user
     * @param password
     * @param server
     * @param folder
     */
    public SmbManager(String user, String password, String server, String folder) {
        // No domain is stored here, so authentication uses an empty domain.
        this.user = user;
        this.password = password;
        this.server = server;
        this.folder = folder;
    }

    /**
     * initializes the SmbManager class using an specified
     * domain
     *
     * @param user
     * @param password
     * @param server
     * @param folder
     * @param domain
     */
    public SmbManager(String user, String password, String server, String folder, String domain) {
        this.user = user;
        this.password = password;
        this.server = server;
        this.folder = folder;
        this.domain = domain;
    }

    /**
     *
     * @param path
     * @return
     */
    public String getFolderFromPath(String path) {
        // Returns the path without its last segment. For a/b/c.txt the loop joins a and b into
        // a/b. For /x/y the first segment is empty, which gives /x.
        String[] splittedFilename;
        String retPath = "";

        if (path == null) {
            MainElvis.logger.info("path is null ");
            return "";
        }

        splittedFilename = path.split("/");
        // A path with no slash, or an empty one, gives an empty string.
        if (splittedFilename.length > 1) {
            for (int i = 0; i < splittedFilename.length - 1; i++) {
                retPath = i == 0 ? splittedFilename[i] : retPath.concat("/").concat(splittedFilename[i]);
                MainElvis.logger.info("i " + i + " " + splittedFilename[i] + " ret " + retPath);
            }
            return retPath;
        } else {
            return retPath;
        }
    }

    /**
     * gets the authentication using NTLM password
     *
     * @return
     */
    private NtlmPasswordAuthentication getAuth() {
        // A new authentication object is built on every call from domain, user and password.
        return new NtlmPasswordAuthentication(this.domain != null ? this.domain : "", this.user, this.password);
    }

    /**
     * renames a file inside its folder, optionally building the new name
     * from the old one
     *
     * @param oldName
     * @param newName
     * @param appendName
     * @return
     */
    public boolean renameFile(String oldName, String newName, boolean appendName) {
        // Same rename without a timestamp suffix.
        return renameFile(oldName, newName, appendName, false);
    }

    public boolean renameFile(String oldName, String newName, boolean appendName, boolean concatTimestamp) {
        SmbFile destFile;
        try {
            SmbFile sourceFile = new SmbFile(this.getPath(oldName), getAuth());
            // With appendName the new name is server, old name and new name joined with no
            // separator. Either way the result is then placed under the source file's parent
            // folder.
            String newFilePath = appendName ? (server.concat(oldName).concat(newName)) : newName;

            if (concatTimestamp) {
                // The suffix has the form yyyy-MM-dd.HH-mm-ss, with the space replaced by a dot
                // and the colons by dashes. For example, report.txt becomes
                // report.txt.yyyy-MM-dd.HH-mm-ss.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();

                String timeStamp = dateFormat.format(date);
                timeStamp = timeStamp.replace(" ", ".");
                timeStamp = timeStamp.replace(":", "-");
                newFilePath = newFilePath + "." + timeStamp;
            }

            // Paths.get collapses the double slash after smb: into one when the platform separator
            // is a slash; the next step restores it.
            String destPath = Paths.get(sourceFile.getParent(), newFilePath).toString();
            if (!destPath.contains("smb://")) {
                destPath = destPath.replace("smb:/", "smb://");
            }
            destFile = new SmbFile(destPath, getAuth());
            
            MainElvis.logger.info("rename " + sourceFile.getPath() + " to " + destFile.getPath());

            // The source is checked only after the destination is built. A missing source throws
            // and the method returns false.
            if (!sourceFile.exists()) {
                throw new IOException("source file not exists");
            }

            // renameTo reports failure with an SmbException, which is an IOException, so a failed
            // rename also returns false.
            sourceFile.renameTo(destFile);
            return true;
        } catch (IOException smbExc) {
            MainElvis.logger.info("Samba Error " + smbExc.getMessage());
            return false;
        }
    }

    /**
     * makes a copy of a file changing it's name
     *
     * @param source
     * @param destination
     * @return true if the copy is success
     */
    public boolean copyFromTo(String source, String destination) {

        // Works on the local file system, not over SMB. Files.copy without options fails when the
        // destination already exists, and that failure returns false.
        File fromFile, toFile;

        try {
            fromFile = new File(source);
            toFile = new File(destination);
            Files.copy(fromFile.toPath(), toFile.toPath());
            return true;
        } catch (FileNotFoundException e) {
            MainElvis.logger.info("Exception during copyNetworkFilesToLocal stream to output, file not found: " + e.getMessage());
        } catch (IOException e) {
            MainElvis.logger.info("Exception during copyNetworkFilesToLocal stream to output, IO problem: " + e.getMessage());
        }
        return false;
    }

    /**
     * gets an smb path from a filename
     *
     * @param filename
     * @return the smb path
     */
    private String getPath(String filename) {
        String path = Paths.get(this.server, this.folder, filename).toString();
        return "smb://".concat(path);
    }

    /**
     * does a test to check if the file exists
     *
     * @param filename
     * @return true if the file exists
     */
    public boolean fileExists(String filename) {
        try {
            MainElvis.logger.info("Checking file: " + this.getPath(filename));
            SmbFile f = new SmbFile(this.getPath(filename), getAuth());

            // Any error while creating or checking the file is logged and counts as not existing.
            if (f.exists()) {
                MainElvis.logger.info("File Exists: " + this.getPath(filename));
                return true;
            } else {
                MainElvis.logger.finest("File Not Exists: " + this.getPath(filename));
                return false;
            }
        } catch (MalformedURLException | SmbException e) {
            MainElvis.logger.warning("Exception checking file: " + ((IOException) e).getMessage());
        }
        return false;
    }

    /**
     * copies a file form the server to a local path using smb
     *
     * @param source
     * @param destination
     * @return true if the copy is success
     */
    public boolean copySmbToLocal(String source, String destination) {
        try {
            MainElvis.logger.info("source: " + source);
            SmbFile fromFile = new SmbFile(this.getPath(source), getAuth());
            MainElvis.logger.info("fromfile: " + fromFile.getPath());
            MainElvis.logger.info("destination: " + destination);

            // Both streams close at the end of the block. The copy moves 1 KB at a time until read
            // returns no more bytes, and the local file is overwritten if it exists.
            try (InputStream in = new SmbFileInputStream(fromFile);
                    OutputStream out = new FileOutputStream(destination)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            MainElvis.logger.warning("Exception during copyNetworkFilesToLocal stream to output, file not found: " + e.getMessage());
        } catch (IOException e) {
            MainElvis.logger.warning("Exception during copyNetworkFilesToLocal stream to output, IO problem: " + e.getMessage());
        } catch (Exception e) {
            MainElvis.logger.warning("Generic exception during copyNetworkFilesToLocal stream to output, IO problem: " + e.getMessage());
        }
        return false;
    }

    /**
     * Decodes the bytes with the platform charset and splits on the platform line separator, so on
     * a system that uses LF, lines ending in CRLF keep their trailing CR. Trailing empty lines are
     * dropped, the returned list has a fixed size, and a null buffer gives null.
     */
    public List<String> loadUsingBufferSmb(byte[] buffer) {
        try {
            String bufferString = new String(buffer);
            return Arrays.asList(bufferString.split(System.getProperty("line.separator")));

        } catch (Exception e) {
            MainElvis.logger.severe("Generic exception during copyNetworkFilesToLocal stream to output, IO problem: " + e.getMessage());
        }

        return null;
    }

    /**
     * reads a file from the server using smb, starting near the given offset
     *
     * @param source
     * @param offset
     * @return the bytes read, or null on error
     */
    public byte[] getBufferFromSMBFile(String source, int offset) {
        try {
            MainElvis.logger.info("source: " + source);
            SmbFile fromFile = new SmbFile(this.getPath(source), getAuth());
            MainElvis.logger.info("fromfile: " + fromFile.getPath());

            try (InputStream in = new SmbFileInputStream(fromFile)) {

                int fileLength = fromFile.getContentLength();
                // Example: a 100-byte file read at offset 150 starts over from 0 and returns all 100
                // bytes. An offset equal to the length gives its last two bytes.
                if (fileLength < offset) {
                    offset = 0; //offset past the end: read from the start
                }
                if (offset > 0){
                    offset -= 2; //start reading two bytes before the offset
                }
                // The buffer runs from the adjusted offset to the end of the file; a 100-byte file
                // at offset 40 starts at 38 and gives 62 bytes.
                byte[] buffer = new byte[fileLength - offset];

                MainElvis.logger.info("offset: " + offset + " fileLength: " + fileLength + " buffer: " + buffer.length);

                in.skip(offset);
                in.read(buffer);
                return buffer;
            }

        } catch (FileNotFoundException e) {
            MainElvis.logger.severe("Exception reading file, file not found: " + e.getMessage());
        } catch (IOException e) {
            MainElvis.logger.severe("I/O Exception reading file: " + e.getMessage());
        } catch (Exception e) {
            MainElvis.logger.severe("Generic exception reading file: " + e.getMessage());
        }
        return null;
    }

    /**
     * get file size from a smb remote path
     *
     * @param source
     * @return the file size or 0 if file does not exists
     */
    public int getFileSize(String source) {
        try {
            MainElvis.logger.info("source: " + source);
            SmbFile fromFile = new SmbFile(this.getPath(source), getAuth());
            MainElvis.logger.info("fromfile: " + fromFile.getPath());

            // Errors give 0, the same value an empty file gives.
            return fromFile.getContentLength();

        } catch (IOException e) {
            MainElvis.logger.severe("I/O Exception getting files size: " + e.getMessage());
        } catch (Exception e) {
            MainElvis.logger.severe("Generic exception getting file size: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Appends the text, encoded with the platform charset, to the remote file, creating it if
     * needed. Only a bad URL returns false; a failed write is logged and the method still returns
     * true.
     */
    public boolean writeRemoteFile(String fname, String data) {

        NtlmPasswordAuthentication auth = this.getAuth();
        MainElvis.logger.info("NtlmPasswordAuthentication - end ");
        String path = fname;
        MainElvis.logger.info("Path is :" + path);
        SmbFile sFile;

        try {
            MainElvis.logger.info("new SmbFile - start ");
            sFile = new SmbFile(this.getPath(path), auth);
            MainElvis.logger.info("new SmbFile - end ");
        } catch (MalformedURLException e) {
            MainElvis.logger.logException(e);
            return false;
        }

        try {

            MainElvis.logger.info("new SmbFileOutputStream - start ");
            // The second argument opens the file in append mode, so existing content is kept.
            try (SmbFileOutputStream sfos = new SmbFileOutputStream(sFile, true)) {
                MainElvis.logger.info("new SmbFileOutputStream - end ");

                MainElvis.logger.info("sfos.write - start ");
                sfos.write(data.getBytes());
                MainElvis.logger.info("sfos.write - end ");
            }
            MainElvis.logger.info("sfos.close - start ");
        } catch (IOException e) {
            MainElvis.logger.logException(e);
        }
        return true;
    }

    /**
     * Probes write access by appending the text and then deleting the file, so a file that already
     * had that name is removed as well. Any write or delete error returns false.
     */
    public boolean testRemoteFile(String fname, String data) {

        NtlmPasswordAuthentication auth = this.getAuth();
        MainElvis.logger.info("NtlmPasswordAuthentication - end ");
        String path = fname;
        MainElvis.logger.info("Path is :" + path);
        SmbFile sFile;

        try {
            MainElvis.logger.info("new SmbFile - start ");
            sFile = new SmbFile(this.getPath(path), auth);
            MainElvis.logger.info("new SmbFile - end ");
        } catch (MalformedURLException e) {
            MainElvis.logger.logException(e);
            return false;
        }

        try {

            MainElvis.logger.info("new SmbFileOutputStream - start ");
            try (SmbFileOutputStream sfos = new SmbFileOutputStream(sFile, true)) {
                MainElvis.logger.info("new SmbFileOutputStream - end ");

                MainElvis.logger.info("sfos.write - start ");
                sfos.write(data.getBytes());
                MainElvis.logger.info("sfos.write - end ");
            }
            MainElvis.logger.info("sfos.close - start ");
            sFile.delete();
            MainElvis.logger.info("sFile.delete()");
        } catch (IOException e) {
            MainElvis.logger.severe("ERROR testing file " + sFile + " errMsg: " + e.getMessage());
            return false;
        }
        return true;
    }

}
