package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.File;

/**
 * What the application knows of a file it serves, as ready header bytes: its type, length and time
 * (the header lines without their line break), and an entity tag. It holds while the file keeps
 * its time and length (isUpToDate).
 */
public class FileInformation
{
  public File file;
  public long lastModified;
  public long length;
  public ByteString contentType;
  public String contentTypeString;
  public byte[] lastModifiedHeader;
  public byte[] contentLengthHeader;
  public byte[] eTagHeader;
  public String eTag;

  public FileInformation( File file, String contentType )
  {
    this.file = file;
    this.contentTypeString = contentType;
    this.contentType = contentType == null ? null : new ByteString( contentType );
    lastModified = file.lastModified();
    length = file.length();
    // HTTP dates have whole seconds
    lastModified -= lastModified % 1000;
    lastModifiedHeader = ( "Last-Modified: " + HttpDateFormat.format( lastModified ) ).getBytes();
    contentLengthHeader = ( "Content-Length: " + length ).getBytes();
    eTag = "\"" + Long.toHexString( length ) + "-" + Long.toHexString( lastModified ) + "\"";
    eTagHeader = ( "ETag: " + eTag ).getBytes();
  }

  public boolean isUpToDate()
  {
    long modified = file.lastModified();
    return modified - modified % 1000 == lastModified && file.length() == length;
  }
}
