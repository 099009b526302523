package oracle.oc4j.admin.internal;

import com.dorbevel.util.ExtendedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * InternalUploader is used when doing deployment.  Upload means copying a local file to a location.  The 
 * typical use of this is to write a .ear file (.war file) to HD so that deploy from .ear (.war ) file can 
 * start.
 * Upload is composed of three steps: beginUpload, upload, and endUpload.  
 * beginUpload initializes what is needed by upload.  After beginUpload, following upload can be called 
 * sequentially.  After all data upload, endUpload is called to notify that all operations are done.  Though
 * it is not enforced, but beginUpload, upload and endUpload typically are called in sequence.
 * 
 */
public class InternalUploader {
  public static Integer beginUpload(final String fileName) throws IOException {
    // determine the file path to upload, keeping only the last name component
    final File tmpDir = ExtendedFile.createTempDir();
    // Only the last name component is kept, so "a/b/app.ear" becomes "app.ear" inside a new temp
    // directory of its own.
    final File uploadFile = new File(tmpDir, new File(fileName).getName());
    System.out.println("Begin to upload file to " + uploadFile.getAbsolutePath());
    // add an entry to the keeper
    final Integer id = UploaderStateKeeper.addState(uploadFile);

    // The stream stays open across upload() calls until endUpload() or clean() closes it.
    final FileOutputStream fout = new FileOutputStream(uploadFile);
    _uploaders.put(id, fout);

    return id;
  }


  /**
   * Closes the file but keeps both records so the uploaded file can still be found by id; clean()
   * removes them.
   */
  public static void endUpload(final Integer id) throws IOException {
    final FileOutputStream fout = (FileOutputStream) _uploaders.get(id);
    if (fout == null) {
      throw new IOException("endUpload(), cannot find record for id " + id);
    }
    fout.close();

  }


  public static void upload(final Integer id, final byte[] data) throws IOException {
    final FileOutputStream fout = (FileOutputStream) _uploaders.get(id);
    if (fout == null) {
      throw new IOException("upload(), cannot find record for id " + id);
    }
    fout.write(data);
  }


  public static void clean(final Integer id) throws IOException {
    final FileOutputStream fout = (FileOutputStream) _uploaders.get(id);
    if (fout == null) {
      throw new IOException("clean(), cannot find record for id " + id);
    }
    // Closing an already closed FileOutputStream has no effect, so clean() may follow endUpload().
    fout.close();

    final File uploadFile = (File) UploaderStateKeeper.getState(id);
    final File tmpDir = uploadFile.getParentFile();
    // Deletes the whole per-upload temp directory, not just the file.
    ExtendedFile.recursiveRemove(tmpDir);

    UploaderStateKeeper.removeState(id);
    _uploaders.remove(id);
  }

  private static Hashtable _uploaders = new Hashtable();
}
