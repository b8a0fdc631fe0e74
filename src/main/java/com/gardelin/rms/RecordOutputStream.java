/*
 * Collects values for one record in memory, behind the record's name header, and writes them to
 * the store only when close is called. Until then nothing reaches the record store, and close
 * replaces the whole record with the buffered bytes.
 */
package com.gardelin.rms;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordOutputStream extends DataOutputStream
{
   private RecordRef ref;

   //--------------------------------------------------------------------------

   public RecordOutputStream(RecordRef ref)
   {
      // The in-memory buffer, read back through out in close.
      super(new ByteArrayOutputStream());
      this.ref = ref;
      // Writing the name first keeps the layout that matches() and RecordInputStream expect.
      try { writeUTF(ref.name); }
      catch(IOException e) { e.printStackTrace(); }
   }

   //--------------------------------------------------------------------------

   public final void close()
   {
      RecordStore store;
      byte[] arr;
      try
      {
         super.close();
         store = ref.owner.store;
         // A released cache cannot take the bytes, so the caller is told the save failed.
         if(store == null) { throw new IOException(); }
         arr = ((ByteArrayOutputStream)out).toByteArray();
         // setRecord replaces all of the record's previous bytes, header included.
         store.setRecord(ref.recordId, arr, 0, arr.length);
      }
      // A failed write reaches the caller as an IOException, like a failed stream write.
      catch(RecordStoreNotOpenException e) { throw sneakyThrow(new IOException(e.toString())); }
      catch(InvalidRecordIDException e) { throw sneakyThrow(new IOException(e.toString())); }
      catch(RecordStoreFullException e) { throw sneakyThrow(new IOException(e.toString())); }
      catch(RecordStoreException e) { throw sneakyThrow(new IOException(e.toString())); }
      catch(IOException e) { throw sneakyThrow(e); }
   }

   //--------------------------------------------------------------------------

   /* rethrows a checked exception without declaring it */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // Lets close throw IOException without declaring it.
      throw (T)thrown;
   }
}
