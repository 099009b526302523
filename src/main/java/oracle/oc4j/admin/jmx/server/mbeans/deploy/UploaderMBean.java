package oracle.oc4j.admin.jmx.server.mbeans.deploy;

import java.io.IOException;

/**
 *  Upload tool can be used to uploading module of different kind onto OC4J box.
 */
public interface UploaderMBean {
  /**
   * Begins uploading operation that will return assigned upload ID.
   * You can use returned ID to track and manage uploading progress.
   * 
   *@param  fileName  upload filename
   * @return  Upload ID, assigned during beginning of uploading operation.
   * usually uploadID is number.
   * 
   * @exception  IOException transfer exception
   */
  public Integer beginUpload(String fileName) throws IOException;

  /**
   * Ends file uploading.
   *
   * @param  id  upload ID, assigned early during begining an operation.
   *
   * @exception  IOException  transfer exception
   */
  public void endUpload(Integer id) throws IOException;

  /**
   * Uploading file in binary data chunk by chunk.
   * 
   * @param  id    upload ID, assigned early during begining an operation.
   * @param  data  binary data
   *
   * @exception  IOException transfer exception
   */
  public void upload(Integer id, byte[] data) throws IOException;

  /**
   * Cancel uploading type and remove all correspondent binary data.
   *
   * @param  id  upload ID, assigned early during begining an operation.
   * 
   * @exception  IOException transfer exception
   */
  public void cancel(Integer id) throws IOException;

}
