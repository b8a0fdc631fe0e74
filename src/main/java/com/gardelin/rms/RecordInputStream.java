/*
 * Reads back the payload of a record written by RecordOutputStream, after skipping its leading
 * name header. The underlying DataInputStream is static, so every instance and the static readers
 * share whichever record the most recent constructor loaded. The expected order is construct, read
 * values in the order they were written, then close. When no record is loaded, every reader throws
 * IOException: read, readLong, readString and others declare it, while readBoolean, readByte,
 * readFloat, readInt and readShort rethrow it undeclared through sneakyThrow.
 */
package com.gardelin.rms;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordInputStream extends InputStream
{
   /**
    * Null until a record loads and after close; each constructor call replaces it for all
    * instances.
    */
   private static DataInputStream stream;

   //--------------------------------------------------------------------------

   public RecordInputStream(RecordRef ref)
   {
      ByteArrayInputStream bain;
      byte[] arr;
      RecordStore store;
      try
      {
         // Cleared first, so when the owning cache has no open store or the read fails the readers
         // report the missing stream instead of reading an earlier record.
         stream = null;
         // A released cache has a null store, which leaves stream null.
         store = ref.owner.store;
         if(store == null) { return; }
         // A stale recordId raises InvalidRecordIDException, printed below, with stream left null.
         arr = store.getRecord(ref.recordId);
         bain = new ByteArrayInputStream(arr);
         stream = new DataInputStream(bain);
         // skip the record's name header
         stream.readUTF();
      }
      catch(RecordStoreNotOpenException e) { e.printStackTrace(); }
      catch(InvalidRecordIDException e) { e.printStackTrace(); }
      catch(RecordStoreException e) { e.printStackTrace(); }
      catch(IOException e) { e.printStackTrace(); }
   }

   //--------------------------------------------------------------------------

   public final int available() throws IOException
   {
      // Counts only the bytes left after the name header, since the constructor consumed it.
      if(stream == null) { throw new IOException(); }
      return stream.available();
   }

   //--------------------------------------------------------------------------

   public final void close() throws IOException
   {
      try
      {
         // Closing twice throws an IOException on the second call.
         if(stream == null) { throw new IOException(); }
         stream.close();
         // Nulling makes every later read on any instance throw until another instance is
         // constructed.
         stream = null;
      }
      catch(IOException e) { throw sneakyThrow(e); }
   }

   //--------------------------------------------------------------------------

   public final void mark(int readlimit)
   {
      // Without a stream the mark is silently dropped.
      if(stream != null) { stream.mark(readlimit); }
   }

   //--------------------------------------------------------------------------

   public final boolean markSupported()
   {
      if(stream == null) { return false; }
      return stream.markSupported();
   }

   //--------------------------------------------------------------------------

   public final int read() throws IOException
   {
      if(stream == null) { throw new IOException(); }
      // Returns -1 once the record's bytes are used up.
      return stream.read();
   }

   //--------------------------------------------------------------------------

   public final int read(byte[] b) throws IOException
   {
      if(stream == null) { throw new IOException(); }
      return stream.read(b);
   }

   //--------------------------------------------------------------------------

   public final int read(byte[] b, int offset, int length) throws IOException
   {
      if(stream == null) { throw new IOException(); }
      return stream.read(b, offset, length);
   }

   //--------------------------------------------------------------------------

   public final static boolean readBoolean()
   {
      try
      {
         if(stream == null) { throw new IOException(); }
         // Reading past the end of the record raises EOFException, which reaches the caller
         // undeclared.
         return stream.readBoolean();
      }
      catch(IOException e) { throw sneakyThrow(e); }
   }

   //--------------------------------------------------------------------------

   public final static byte readByte()
   {
      try
      {
         if(stream == null) { throw new IOException(); }
         return stream.readByte();
      }
      catch(IOException e) { throw sneakyThrow(e); }
   }

   //--------------------------------------------------------------------------

   public final static float readFloat()
   {
      try
      {
         if(stream == null) { throw new IOException(); }
         // Reads four bytes as an IEEE float, the format DataOutputStream.writeFloat stores.
         return stream.readFloat();
      }
      catch(IOException e) { throw sneakyThrow(e); }
   }

   //--------------------------------------------------------------------------

   public final static int readInt()
   {
      try
      {
         if(stream == null) { throw new IOException(); }
         // Four bytes, big-endian, as writeInt stores them.
         return stream.readInt();
      }
      catch(IOException e) { throw sneakyThrow(e); }
   }

   //--------------------------------------------------------------------------

   public final static long readLong() throws IOException
   {
      if(stream == null) { throw new IOException(); }
      // Unlike the int and short readers this declares IOException, so callers must catch it.
      return stream.readLong();
   }

   //--------------------------------------------------------------------------

   public static short readShort()
   {
      try
      {
         if(stream == null) { throw new IOException(); }
         // Two bytes, big-endian.
         return stream.readShort();
      }
      catch(IOException e) { throw sneakyThrow(e); }
   }

   //--------------------------------------------------------------------------

   public static String readString() throws IOException
   {
      if(stream == null) { throw new IOException(); }
      // Same two-byte-length format as the header, so a value written with writeUTF reads back
      // here.
      return stream.readUTF();
   }

   //--------------------------------------------------------------------------

   public final void reset() throws IOException
   {
      if(stream == null) { throw new IOException(); }
      // Without an earlier mark this returns to the start of the whole record, before the name
      // header, so the next readString returns the name itself.
      stream.reset();
   }

   //--------------------------------------------------------------------------

   public final long skip(long n) throws IOException
   {
      if(stream == null) { throw new IOException(); }
      // Skips at most the bytes left and returns how many were skipped.
      return stream.skip(n);
   }

   //--------------------------------------------------------------------------

   /* rethrows a checked exception without declaring it */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // The cast to T is unchecked and erased, so a checked exception leaves without a throws
      // clause; the RuntimeException return type lets callers write throw sneakyThrow(e) to end a
      // method.
      throw (T)thrown;
   }
}
