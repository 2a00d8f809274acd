/*
 * Implements SocketFactory for standard Java. The buffer-size setters and datagram connect do
 * nothing, and the getters report fixed sizes. Sockets are built directly with java.net
 * constructors. The class also supplies temp-file naming, URL encoding, substring replacement, and
 * an openAt that truncates a file and seeks within it. renameCounter is static, so every instance
 * and thread shares it.
 */
package CaltaRia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;

/**
 * Socket and file helpers for the standard Java platform.
 */
public class NetworkFileFactory implements SocketFactory
{

   /**
    * Suffix added to a file name when openAt moves the existing file aside. Each use increments
    * it, so successive renames get names such as data.txt0, then data.txt1.
    */
   static int renameCounter = 0;

   @Override
   public boolean supportsDatagramOptions(DatagramSocket socket)
   {
      return false;
   }

   @Override
   public void setSocketReceiveBufferSize(Socket socket, int bufferSize)
           throws SocketException
   {
   }

   @Override
   public int getSocketReceiveBufferSize(Socket socket)
           throws SocketException
   {
      // Fixed value returned whatever the socket's real buffer is; the matching setter ignores its
      // argument.
      return 2048;
   }

   @Override
   public void setSocketSendBufferSize(Socket socket, int bufferSize)
           throws SocketException
   {
   }

   @Override
   public int getSocketSendBufferSize(Socket socket)
           throws SocketException
   {
      return 2048;
   }

   @Override
   public DatagramSocket createDatagramSocket(InetAddress addr, int port, boolean isMulti)
           throws IOException
   {
      // isMulti is ignored; the socket binds to the given local address and port.
      return new DatagramSocket(port, addr);
   }

   @Override
   public void connectDatagramSocket(DatagramSocket socket, InetAddress addr, int port)
           throws IllegalArgumentException, SecurityException
   {
   }

   @Override
   public void setDatagramReceiveBufferSize(DatagramSocket socket, int bufferSize)
           throws SocketException
   {
   }

   @Override
   public int getDatagramReceiveBufferSize(DatagramSocket socket)
           throws SocketException
   {
      return 0;
   }

   @Override
   public void setDatagramSendBufferSize(DatagramSocket socket, int bufferSize)
           throws SocketException
   {
   }

   @Override
   public int getDatagramSendBufferSize(DatagramSocket socket)
           throws SocketException
   {
      return 0;
   }

   @Override
   public MulticastSocket createMulticastSocket(InetAddress addr, int port, boolean isMulti)
           throws IOException
   {
      // Only the port is used, so the socket binds on the wildcard address; addr and isMulti are
      // ignored.
      return new MulticastSocket(port);
   }

   @Override
   public void setTimeToLive(MulticastSocket sock, int ttl)
           throws IOException
   {
      // ttl is narrowed to a byte to suit setTTL.
      sock.setTTL((byte) ttl);
   }

   @Override
   public int getTimeToLive(MulticastSocket sock)
           throws IOException
   {
      return sock.getTTL();
   }

   @Override
   public void setPacketData(DatagramPacket packet, byte buffer[], int offset, int length)
   {
      // The slice is copied into a new array of exactly length bytes, so the packet's data starts
      // at 0 and does not share the caller's buffer.
      byte[] data = new byte[length];
      System.arraycopy(buffer, offset, data, 0, length);
      packet.setData(data);
      packet.setLength(length);
   }

   @Override
   public File createTempFile()
           throws ExceptionFormatter
   {
      // The thread's hash code goes into the name so that threads tend to pick different names.
      // Only a name is chosen; nothing is created on disk.
      int threadid = Thread.
              currentThread().
              hashCode();

      File f = new File("ipw" + threadid + "0.tmp");

      int i = 1;

      // Suffixes 0 through 9999 are tried in turn. If all of them exist, error 285 is raised when
      // i reaches 10000.
      while (f.exists())
      {
         if (i == 10000)
            throw new ExceptionFormatter(285, "Could not create temporary file.");

         // For example, hash 42 with i equal to 3 gives ipw423.tmp.
         f = new File("ipw" + threadid + "" + i++ + ".tmp");
      }

      return f;
   }

   @Override
   public File createTempFileIn(String directory)
           throws ExceptionFormatter
   {
      int threadid = Thread.
              currentThread().
              hashCode();

      // A missing or nonexistent directory becomes "", so the file is then named relative to the
      // working directory.
      directory = existingDirectory(directory);

      File f = new File(directory + "ipw" + threadid + "0.tmp");

      int i = 1;

      while (f.exists())
      {
         if (i == 10000)
            throw new ExceptionFormatter(285, "Could not create temporary file.");

         f = new File(directory + "ipw" + threadid + "" + i++ + ".tmp");
      }

      return f;
   }

   // returns the directory with a trailing slash, or "" if it does not exist
   private String existingDirectory(String directory)
           throws ExceptionFormatter
   {
      if (directory != null &&
          directory.length() > 0)
      {
         if (!directory.endsWith("/"))
            directory += "/";

         if (new File(directory).exists())
            return directory;
      }

      return "";
   }

   @Override
   public String urlEncode(String url)
           throws IOException
   {
      // The one-argument URLEncoder.encode uses the platform default charset and turns spaces into
      // '+'.
      return URLEncoder.encode(url);
   }

   @Override
   public String replace(String content, String oldpattern, String newpattern)
   {
      int oldpatternLen = oldpattern.length();
      StringBuffer buffer = new StringBuffer();
      int prev = 0;
      int pos;
      // Scanning resumes after each match, so replaced text is never rescanned; for example,
      // replacing "aa" with "b" in "aaa" gives "ba".
      while ((pos = content.indexOf(oldpattern, prev)) >= 0)
      {
         buffer.append(content.substring(prev, pos)).append(newpattern);
         prev = pos + oldpatternLen;
      }
      buffer.append(content.substring(prev));
      return buffer.toString();
   }

   @Override
   public File[] listRoots()
   {
      // No file system roots are reported.
      return new File[0];
   }

   @Override
   public RandomAccessFile openAt(String filename, long pos)
           throws IOException
   {
      java.io.File f = new java.io.File(filename);

      // A position of 0 discards any existing file and opens an empty one.
      if (pos == 0)
      {
         if (f.exists())
            f.delete();

         return new RandomAccessFile(filename, "rw");
      }
      else
      {
         if (f.exists())
         {
            // the current file has to be deleted after being
            // read .... to rename it as new name.
            File renamed = new File(filename + renameCounter++);
            // The old file is moved aside, its first pos bytes are copied back under the original
            // name, and the rest is dropped with the moved copy.
            f.renameTo(renamed);

            FileInputStream is = new FileInputStream(renamed);
            FileOutputStream os = new FileOutputStream(filename);

            // read and write a fixed amount of bytes. if less than
            // requested, file was shorter than position.
            byte[] b = new byte[4096];
            long count = 0;
            int len;

            while ((len = is.read(b)) != -1)
            {
               // eof marks the block that reaches pos, and only pos - count of its bytes are
               // written. With full 4096-byte reads and pos 5000, the first block writes 4096
               // bytes and the second writes 904.
               boolean eof = count + len >= pos;

               int writeLength = eof ? (int) (pos - count) : len;
               os.write(b, 0, writeLength);

               count += len;

               if (eof)
               {
                  break;
               }
            }

            os.close();
            is.close();
            renamed.delete();
         } // create a new file anyway to position

         // and return a stream always at requested position.
         RandomAccessFile raf = new RandomAccessFile(filename, "rw");
         // If the file was absent or shorter than pos, the seek goes past its end; the file only
         // grows once data is written there.
         raf.seek(pos);
         return raf;
      }
   }
}
