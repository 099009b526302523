/*
 * Checks the chunked upload path from start to finish. beginUpload opens an upload, and upload
 * appends each chunk in order. endUpload makes the file known to UploaderStateKeeper. A DataSink
 * given that upload id then moves the file to a target, and clean removes the file's folder and
 * the keeper's entry.
 */
package oracle.oc4j.admin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import oracle.oc4j.admin.jmx.shared.util.DataSink;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InternalUploaderTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * An archive uploaded in chunks is moved to where the deployment puts it, and the upload is gone
   * once the deployment cleans its sink.
   */
  @Test
  public void uploadedArchiveIsMovedThenForgotten() throws Exception
  {
    // Only the last name of the client path is kept for the file, as the assertion on its name
    // shows.
    Integer id = InternalUploader.beginUpload( "client/dir/app.ear" );
    InternalUploader.upload( id, "ab".getBytes() );
    InternalUploader.upload( id, "cd".getBytes() );
    InternalUploader.endUpload( id );
    File uploaded = (File) UploaderStateKeeper.getState( id );
    assertEquals( "app.ear", uploaded.getName() );

    DataSink sink = new DataSink( uploaded.getAbsolutePath() );
    sink.setUploadId( id );
    File target = new File( folder.getRoot(), "app.ear" );
    sink.copyOrMoveTo( target );
    sink.clean();

    assertEquals( "abcd", Files.readString( target.toPath() ) );
    assertFalse( uploaded.getParentFile().exists() );
    // getState throws IllegalArgumentException for an id it no longer knows, so reaching fail
    // means clean left the entry in place.
    try
    {
      UploaderStateKeeper.getState( id );
      fail( "the upload is still known after clean" );
    }
    catch ( IllegalArgumentException expected )
    {
    }
  }
}
