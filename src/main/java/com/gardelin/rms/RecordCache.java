/*
 * Keeps named records in a MIDP record store, where each record begins with its name as a UTF
 * string, and hands out RecordRef handles to them. A cache opens its store when constructed and
 * holds it until release. getEntry and contains first scan the in-memory list of handles, then
 * enumerate the store with the cache itself as the filter, so matches() compares each record's
 * header with the static searchName set just before. getEntry appends a header-only record when no
 * name matches. Store errors are printed and reported as null, false or a skipped step rather than
 * thrown.
 */
package com.gardelin.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import com.gardelin.app.MainMidlet;

public final class RecordCache implements RecordFilter
{
   /**
    * Null until opened and after release; methods treat null as no store and return early, and the
    * stream classes reach it through RecordRef.owner.
    */
   public RecordStore store;
   private String storeName;
   /**
    * Handles already resolved by this cache, searched linearly before the store; replaced by an
    * empty Vector on each successful open.
    */
   private Vector entries;
   /**
    * Static, so shared by every cache; it is set just before each filtered enumeration because
    * matches() receives only the record bytes.
    */
   private static String searchName;

   public RecordCache()
   {
      initialize(MainMidlet.gameName());
   }

   public RecordCache(String storeName)
   {
      initialize(storeName);
   }

   private void initialize(String storeName)
   {
      this.storeName = storeName;
      // A failed open leaves store null rather than throwing, so callers see null or false results
      // instead of an exception.
      openStore(this);
   }

   //--------------------------------------------------------------------------

   public final static boolean exists(String storeName)
   {
      int i;
      String[] arr;
      // listRecordStores returns null when the MIDlet suite owns no stores, hence the check below.
      arr = RecordStore.listRecordStores();
      if(arr == null) { return false; }
      for(i = 0; i < arr.length; i++)
      { if(arr[i].equals(storeName)) { return true; } }
      return false;
   }

   //--------------------------------------------------------------------------

   public final void release()
   {
      if(entries != null) { entries.removeAllElements(); }
      entries = null;
      // Handles already given out keep this cache as owner, but with store null their input and
      // output streams fail.
      closeStore(this);
   }

   //--------------------------------------------------------------------------

   public final static void deleteStore(String storeName)
   {
      // A missing store is printed and ignored; any other RecordStoreException leads to the single
      // retry below.
      try { RecordStore.deleteRecordStore(storeName); }
      catch(RecordStoreNotFoundException snfe) { snfe.printStackTrace(); }
      catch(RecordStoreException rse)
      /* open and close the store, then retry the deletion */
      {
         new RecordCache(storeName).release();
         // A second failure is only printed, so the store may still exist when this returns.
         try { RecordStore.deleteRecordStore(storeName); }
         catch(RecordStoreNotFoundException snfe) { snfe.printStackTrace(); }
         catch(RecordStoreException rse2) { rse2.printStackTrace(); }
      }
   }

   /* MIDP refuses to delete an open store, so the cache is released first */
   public final static void deleteStore(RecordCache cache)
   {
      cache.release();
      deleteStore(cache.storeName);
   }

   //--------------------------------------------------------------------------

   public static final void openStore(RecordCache cache)
   {
      // Calling this on an open cache does nothing, keeping the current handle and the cached
      // entries.
      if((cache.store != null) || (cache.storeName == null))
      { return; }
      try
      {
         // Passing true creates the store when it does not exist yet.
         cache.store = RecordStore.openRecordStore(cache.storeName, true);
         if(cache.store != null)
         { cache.entries = new Vector(); }
      }
      catch(RecordStoreException e) { e.printStackTrace(); }
   }

   //--------------------------------------------------------------------------

   public static final void closeStore(RecordCache cache)
   {
      if(cache.store != null)
      {
         try { cache.store.closeRecordStore(); }
         catch(RecordStoreNotOpenException e) { e.printStackTrace(); }
         catch(RecordStoreException e) { e.printStackTrace(); }
      }
      // Cleared even when closing threw, so the cache counts as closed either way.
      cache.store = null;
   }

   //--------------------------------------------------------------------------

   public final RecordRef getEntry(String id)
   {
      // A missing name gets a new record rather than a null result; null comes back only when the
      // store is closed or an error is caught.
      return lookup(id, true);
   }

   //--------------------------------------------------------------------------

   public final void copyTo(String newStoreName)
   {
      if((newStoreName == null) || (store == null)) { return; }
      // Deleting first means the target ends up holding only the copied records.
      if(exists(newStoreName))
      { deleteStore(newStoreName); }
      byte[] arr;
      RecordCache newStore = new RecordCache(newStoreName);
      // The old target was already deleted, so a failed open here leaves no target store at all.
      if(newStore.store == null) { return; }
      try
      {
         // With no filter or comparator every record is copied, in enumeration order; the target
         // assigns its own IDs, so handles from this cache do not point into the copy.
         RecordEnumeration re = store.enumerateRecords(null, null, false);
         while(re.hasNextElement())
         {
            arr = re.nextRecord();
            newStore.store.addRecord(arr, 0, arr.length);
         }
      }
      catch(RecordStoreNotOpenException e) { e.printStackTrace(); }
      catch(InvalidRecordIDException e) { e.printStackTrace(); }
      catch(RecordStoreException e) { e.printStackTrace(); }
      finally { newStore.release(); }
   }

   //--------------------------------------------------------------------------

   private RecordRef lookup(String name, boolean createIfNotFound)
   {
      if(store == null) { return null; }
      int i, n;
      RecordEnumeration en;
      RecordRef ref = null;
      n = entries.size();
      if(entries != null)
      {
         // Cached handles are checked first, so once found a name keeps resolving to the same
         // handle and record ID.
         for(i = 0; i < n; i++)
         {
            ref = (RecordRef)entries.elementAt(i);
            if(ref.name.equals(name))
            { return ref; }
         }
      }
      ref = null;
      searchName = name;
      try
      {
         // Passing this as the filter calls matches() on every record; with duplicate names the
         // first match wins. The enumeration is read once, so it is not kept updated: a kept one
         // stays registered as a listener on the store.
         en = store.enumerateRecords(this, null, false);
         // numRecords counts only records whose header equals searchName; zero records means the
         // name is new and createEntry appends it.
         if((en != null) && (en.numRecords() > 0))
         {
            i = en.nextRecordId();
            ref = new RecordRef(this, name, i);
            if(entries != null) { entries.addElement(ref); }
         }
         else
         { ref = createEntry(name); }
      }
      catch(RecordStoreNotOpenException e) { e.printStackTrace(); }
      catch(InvalidRecordIDException e) { e.printStackTrace(); }
      // Null when the store is closed or an enumeration error was caught.
      return ref;
   }

   //--------------------------------------------------------------------------

   private RecordRef createEntry(String name)
   {
      if(store == null) { return null; }
      int i;
      RecordRef ref = null;
      byte[] arr;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try
      {
         // For example, "scores" is written as a two-byte length of 6 followed by six bytes, an
         // eight-byte record holding only the header until a RecordOutputStream fills it.
         dos.writeUTF(name);
         arr = baos.toByteArray();
         // addRecord returns the new record's ID, which the handle keeps for later getRecord and
         // setRecord calls.
         i = store.addRecord(arr, 0, arr.length);
         ref = new RecordRef(this, name, i);
         entries.addElement(ref);
      }
      catch(IOException e) { e.printStackTrace(); }
      catch(RecordStoreNotOpenException e) { e.printStackTrace(); }
      catch(RecordStoreFullException e) { e.printStackTrace(); }
      catch(RecordStoreException e) { e.printStackTrace(); }
      // Null when writing failed, for instance because the store is full.
      return ref;
   }

   //--------------------------------------------------------------------------

   public final boolean contains(String name)
   {
      // Works like lookup but never creates a record; a record found in the store is still cached
      // so later getEntry calls skip the scan.
      if(store == null) { return false; }
      if(entries != null)
      {
         int i, n;
         RecordRef ref;
         n = entries.size();
         for(i = 0; i < n; i++)
         {
            ref = (RecordRef)entries.elementAt(i);
            if(name.equals(ref.name))
            { return true; }
         }
      }
      searchName = name;
      int i;
      RecordRef ref;
      try
      {
         RecordEnumeration re;
         re = store.enumerateRecords(this, null, false);
         if((re != null) && (re.numRecords() > 0))
         {
            i = re.nextRecordId();
            ref = new RecordRef(this, name, i);
            entries.addElement(ref);
            return true;
         }
      }
      catch(RecordStoreNotOpenException e) { e.printStackTrace(); }
      catch(InvalidRecordIDException e) { e.printStackTrace(); }
      return false;
   }

   //--------------------------------------------------------------------------

   public final boolean matches(byte[] candidate)
   {
      // Records without a readable UTF header, such as an empty array, fail the read below and
      // count as non-matches.
      if((searchName == null) || (candidate == null))
      { return false; }
      ByteArrayInputStream bais = new ByteArrayInputStream(candidate);
      DataInputStream dis = new DataInputStream(bais);
      String s = null;
      try { s = dis.readUTF(); }
      catch(EOFException e) { e.printStackTrace(); }
      catch(IOException e) { e.printStackTrace(); }
      try { dis.close(); }
      catch(IOException e) { e.printStackTrace(); }
      if(s == null)
      { return false; }
      // Exact, case-sensitive comparison of the whole header string.
      return searchName.equals(s);
   }
}
