/*
 * Writes a gzip stream. startOutput emits the header, the inherited machinery deflates data into
 * sink, and endOutput appends the CRC-32 and length trailer. write updates the checksum and size,
 * so both cover the uncompressed input. comment, fileName and modTime are read by startOutput, so
 * they take effect only if set before it runs.
 */
package CaltaRia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/*package-private*/ class GzipArchiveWriter extends CompressedOutputStream
{
	  private static byte[] GZIP_MAGIC = { 31, -117 };
	  long modTime = 0L;
	  private String comment = "";
	  private String fileName = "";
	  private String encoding = "";
	  private Crc32 checksum = new Crc32();
	  long size;
	  
	  void setModTime(long value)
	  {
	    // Stored in seconds for the header: 1500 ms becomes 1.
	    this.modTime = (value / 1000L);
	  }
	  
	  public void setComment(String value)
	  {
	    this.comment = value;
	  }
	  
	  public void setFileName(String value)
	  {
	    this.fileName = value;
	  }
	  
	  GzipArchiveWriter(OutputStream toWriteTo, String encoding, CompressionOptions options)
	  {
	    this.sink = new StreamSink(toWriteTo, options);
	    this.compressor = new DeflaterStream(this.sink);
	    this.started = false;
	    this.size = 0L;
	    this.encoding = encoding;
	  }
	  
	  public GzipArchiveWriter(OutputStream toWriteTo)
	  {
	    this(toWriteTo, "", null);
	  }
	  
	  @Override
	  protected void startOutput()
	    throws IOException
	  {
	    this.sink.writeBytes(GZIP_MAGIC, 0, 2);
	    // Compression method 8 is deflate.
	    this.sink.writeByte(8);
	    int flags = 0;
	    // Flag bits 0x10 and 0x08 announce that a comment and a file name follow the fixed header.
	    if (this.comment.length() > 0) {
	      flags |= 0x10;
	    }
	    if (this.fileName.length() > 0) {
	      flags |= 0x8;
	    }
	    this.sink.writeByte(flags);
	    // 0 means unset, so the current time is used.
	    if (this.modTime == 0L) {
	      setModTime(new Date().getTime());
	    }
	    writeDirect((int)(this.modTime & ~0L));
	    // Extra-flags byte 0, then 255 for an unknown operating system.
	    this.sink.writeByte(0);
	    this.sink.writeByte(255);
	    if (this.fileName.length() > 0)
	    {
	      byte[] nameBytes;
	      // Without an encoding the default byte conversion is used; each string is ended by a
	      // zero byte.
	      if (ByteArrays.isNullOrEmpty(this.encoding)) {
	        nameBytes = ByteArrays.toBytes(this.fileName);
	      } else {
	        nameBytes = ByteArrays.encode(this.fileName, this.encoding);
	      }
	      this.sink.writeBytes(nameBytes, 0, nameBytes.length);
	      this.sink.writeByte(0);
	    }
	    if (this.comment.length() > 0)
	    {
	      byte[] commentBytes;
	      if (ByteArrays.isNullOrEmpty(this.encoding)) {
	        commentBytes = ByteArrays.toBytes(this.comment);
	      } else {
	        commentBytes = ByteArrays.encode(this.comment, this.encoding);
	      }
	      this.sink.writeBytes(commentBytes, 0, commentBytes.length);
	      this.sink.writeByte(0);
	    }
	  }
	  
	  @Override
	  public void write(byte[] b, int offset, int length)
	    throws IOException
	  {
	    super.write(b, offset, length);
	    this.checksum.update(b, offset, length);
	    this.size += length;
	  }
	  
	  @Override
	  protected void endOutput()
	    throws IOException
	  {
	    int crc = (int)(this.checksum.getValue() & ~0L);
	    writeDirect(crc);
	    int fsize = (int)(this.size & ~0L);
	    writeDirect(fsize);
	  }
}
