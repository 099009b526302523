package oracle.oc4j.admin.jmx.server.mbeans.deploy;

import java.io.IOException;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import oracle.oc4j.admin.internal.InternalUploader;

/**
 *  upload module wrapper
 */
public class Uploader extends NotificationBroadcasterSupport implements UploaderMBean {

  /**
   * Constructor.
   */
  public Uploader() {
    super();
  }

  /**
   * Begins file uploading.
   *
   *@param  fileName  upload filename
   * @return  Upload ID
   * @exception  IOException  transfer exception
   */
  public Integer beginUpload(String fileName) throws IOException {
    return InternalUploader.beginUpload(fileName);
  }

  /**
   * Ends file uploading.
   *
   * @param  id  upload id
   *
   * @exception  IOException transfer exception
   */
  public void endUpload(Integer id) throws IOException {
    InternalUploader.endUpload(id);
  }

  /**
   * Uploading file in binary data.
   * 
   * @param  id    upload ID
   * @param  data  binary data
   *
   * @exception  IOException IO exception
   */
  public void upload(Integer id, byte[] data) throws IOException {
    InternalUploader.upload(id, data);
    // Sent only after the chunk is stored, so no notification is sent if InternalUploader.upload
    // throws. endUpload sends none.
    sendNotification(id, "Uploading...");
  }

  /**
   * Cancel uploading type.
   *
   * @param  id  upload ID
   */
  public void cancel(Integer id) throws IOException {
    // The data is cleaned before the cancel notice is sent.
    InternalUploader.clean(id);
    sendNotification(id, "Upload Cancelled.");
  }

  /**
   *  Sends a notification of type "upload.<id>" with the given message.
   */
  private void sendNotification(Integer id, String msg) {
    // The type is per upload, for example "upload.7" for id 7, so listeners can filter one upload.
    // The source is the plain string "Uploader" and the sequence number is always 0.
    Notification notification = new Notification("upload."+id,
                                                 "Uploader", (long)0,
                                                 msg);
    sendNotification(notification);
  }
}
