/*
 * Ties a record's name and store ID to the cache that owns its store.
 */
package com.gardelin.rms;

public final class RecordRef
{
   public String name;
   public int recordId;
   public RecordCache owner;

   public RecordRef(RecordCache owner, String name, int recordId)
   {
      this.name = name;
      this.recordId = recordId;
      this.owner = owner;
   }
}
