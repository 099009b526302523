/*
 * Carries deployable content from one of three sources: a byte array, a file path or an input
 * stream, set by whichever constructor is used. An upload id and a temp-file flag can be set
 * afterwards, and they change how the content is moved and cleaned up. getContent reads the whole
 * content into memory. copyOrMoveTo writes it to a file, trying a rename first when an upload id
 * is present. clean releases the upload through InternalUploader and deletes the temp file's
 * directory.
 */
package oracle.oc4j.admin.jmx.shared.util;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ExtendedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.oc4j.admin.internal.InternalUploader;

public class DataSink {

    private byte[]      _data;
    private String      _filePath;
    private InputStream _in;
    /**
     * When non-null, clean releases this upload, and copyOrMoveTo tries to rename _filePath
     * instead of copying, so _filePath must also be set.
     */
    private Integer     _uploadId;

    /**
     * When true, clean removes the whole parent directory of _filePath recursively, not just the
     * file itself.
     */
    private boolean     _isTempFile = false;

    public DataSink(byte[] data){
        _data = data;
    }

    public DataSink(String filePath) {
        _filePath = filePath;
    }

    public DataSink(InputStream in) {
        _in = in;
    }

    // clean up uploads and temp files
    public void clean() {
        if (_uploadId != null) {
            // A failure here is only logged, so the temp-file removal below still runs.
            try {
                InternalUploader.clean(_uploadId);
            } catch (Exception e) {
                System.out.println("WARN: unable to clean upload id: " + e.getMessage());
            }
        }
        
        if (_isTempFile) {
            try {
                File file   = new File(_filePath);
                File parent = file.getParentFile();
                // Everything beside the file in that directory is deleted too, so a temp file
                // needs a directory of its own.
                ExtendedFile.recursiveRemove(parent);
            } catch (Exception e) {
                System.out.println("WARN: unable to clean temp file "+_filePath+" : "+e.getMessage()); 
            }
        }        
    }

    public void setTempFile(boolean isTempFile) {
        _isTempFile = isTempFile;
    }

    public byte[]      getData()        { return _data;     }
    public String      getFilePath()    { return _filePath; }
    public InputStream getInputStream() { return _in;       }
    public Integer     getUploadId()    { return _uploadId; }
    public void        setUploadId(Integer id) { _uploadId = id; }

    public byte[] getContent() throws IOException {
        // Sources are checked in the order data, stream, path, and null is returned when none is
        // set.
        if (_data != null) {
            return _data;
        } else if (_in != null) {
            return IOUtils.getContent(_in);
        } else if (_filePath != null) {
            return IOUtils.getContent(_filePath);
        }
        return null;
    }

    // move or copy the content to the file
    public void copyOrMoveTo(File destFile) throws IOException {
        // if the data source is a upload file, try move first
        if (_uploadId != null) {
            System.out.println("Try to move uploaded file " + _filePath + " to " + destFile);
            File src = new File(_filePath);
            // renameTo reports failure by returning false rather than throwing, for example across
            // file systems, and control then falls through to the copy below.
            boolean result = src.renameTo(destFile);
            if (result) {
                return;
            } else {
                System.out.println("Can't move uploaded file " + _filePath + " to " + destFile);
                System.out.println("Maybe the uploaded file is mounted on different disk than the destination. You can try -Djava.io.tmpdir for oc4j.jar. Have to copy the file then.");
            }
        }

        // Opened before the source is chosen, so with no source set the result is an empty
        // destFile, and any existing file is truncated.
        FileOutputStream fout = new FileOutputStream(destFile);
        try {
        if (_data != null) {
            System.out.println("Write bytes to file " + destFile.getAbsolutePath());
            fout.write(_data);
        } else if (_in != null) {
            System.out.println("Write input stream  to file " + destFile.getAbsolutePath());
            copy(_in, fout);
        } else if (_filePath != null) {
            System.out.println("Copy file " + _filePath + " to " + destFile.getAbsolutePath());
            // This stream is opened and closed here, whereas a caller-supplied _in is read but
            // never closed by this class.
            FileInputStream fin = new FileInputStream (_filePath);
            try {
                copy(fin, fout);
            } finally {
                fin.close();
            }
        }
        } finally {
            fout.close();
        }
    }

    private void copy(InputStream in, OutputStream out) throws IOException{
        // Each pass writes only the count actually read, so a final partial buffer such as 1000 of
        // 4096 bytes is not padded.
        final int BUF_LEN = 4*1024;
        byte[] buf = new byte[BUF_LEN];
        int bytes;
        while((bytes = in.read(buf)) != -1) {
            out.write(buf, 0, bytes);
        }
    }
}
