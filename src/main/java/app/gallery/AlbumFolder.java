/*
 * Holds a named folder of media items with its display state (sort order, expanded, position) and
 * cached counts of net, wifi and mobile blocked items, and carries them across Android parcels.
 * Each count starts at -1, meaning not yet computed. The isAny/isAll queries call updateCounts
 * only when their count is still -1 and force is true; otherwise they read the cached value. After
 * the items change, a caller must call updateCounts again for the queries to see the change. The
 * parcel constructor reads the fields in the exact order that writeToParcel writes them.
 */
package app.gallery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AlbumFolder implements Parcelable
{
   /**
    * Parcelable Creator
    */
   public final static Parcelable.Creator<AlbumFolder> CREATOR = new Parcelable.Creator()
   {
      @Override
      public AlbumFolder createFromParcel(Parcel parcel)
         { return new AlbumFolder(parcel); }
      @Override
      public AlbumFolder[] newArray(int size)
         { return new AlbumFolder[size]; }
   };
   
   //public variables
   public long folderId = -1;
   public String name;
   public int sortOrder = -3;
   public boolean expanded = false;
   public int position = 0;
   public ArrayList<MediaItem> items;
   /**
    * -1 marks the count as not computed yet; updateCounts replaces it with a tally starting from
    * 0.
    */
   public int blockedCount = -1;
   public int wifiBlockedCount = -1;
   public int mobileBlockedCount = -1;
   public boolean hasAdBelow = false;
   
   //constructors
   public AlbumFolder(long folderId, String name, int sortOrder,
      boolean expanded, int position)
   {
      this.folderId = folderId;
      this.name = name;
      this.sortOrder = sortOrder;
      this.expanded = expanded;
      this.position = position;
   }
   /**
    * Leaves folderId at -1, and equals compares only folderId, so every folder built without an id
    * equals every other one.
    */
   public AlbumFolder(String name, int sortOrder,
      boolean expanded, int position)
   {
      this.name = name;
      this.sortOrder = sortOrder;
      this.expanded = expanded;
      this.position = position;
   }
   public AlbumFolder(String name, int sortOrder)
   {
      this.name = name;
      this.sortOrder = sortOrder;
   }
   public AlbumFolder(String name)
   {
      this.name = name;
   }
   /**
    * Reads every field in writeToParcel's order, so the two methods must change together.
    */
   public AlbumFolder(Parcel parcel)
   {
      this.folderId = parcel.readLong();
      this.name = parcel.readString();
      this.sortOrder = parcel.readInt();
      this.expanded = (parcel.readInt() == 1);
      this.position = parcel.readInt();
      // A list written as null comes back null, and getItems later replaces it with an empty list.
      this.items = parcel.readArrayList(MediaItem.class.getClassLoader());
      this.blockedCount = parcel.readInt();
      this.wifiBlockedCount = parcel.readInt();
      this.mobileBlockedCount = parcel.readInt();
      this.hasAdBelow = (parcel.readInt() == 1);
   }
   
   //member methods
   public ArrayList<MediaItem> getItems()
   {
      // Creates the list lazily and stores it, so items a caller adds to the returned list stay in
      // the folder.
      if (this.items == null)
         this.items = new ArrayList<MediaItem>();
      return this.items;
   }
   public String getName()
      { return (this.name == null) ? "" : this.name; }
   /**
    * Example: if blockedCount is -1 and force is false, this returns false without counting.
    */
   public boolean isAnyBlocked(boolean force)
   {
      if ((this.blockedCount == -1) && force)
         updateCounts();
      return (this.blockedCount > 0);
   }
   @Override
   public int describeContents()
      { return 0; }
   public boolean isAllWifiBlocked(boolean force)
   {
      if ((this.wifiBlockedCount == -1) && force)
         updateCounts();
      // Compares against all items, not just blocked ones: 3 items, 2 blocked, 1 of those wifi
      // blocked gives wifiBlockedCount 1, so this is false.
      return (this.wifiBlockedCount == getItems().size());
   }
   public boolean isAllMobileBlocked(boolean force)
   {
      if ((this.mobileBlockedCount == -1) && force)
         updateCounts();
      return (this.mobileBlockedCount == getItems().size());
   }
   public boolean isAllBlocked(boolean force)
   {
      // Example: if items is null and force is true, updateCounts changes nothing, so -1 is
      // compared with size 0 and the result is false.
      if ((this.blockedCount == -1) && force)
         updateCounts();
      return (this.blockedCount == getItems().size());
   }
   public void updateCounts()
   {
      // A null or empty list skips the reset, so the counts keep their previous values, such as
      // -1.
      if ((this.items != null) && (this.items.size() > 0))
      {
         // Resets all three counts to zero first, so repeated calls never add onto an old tally.
         this.blockedCount = this.wifiBlockedCount = this.mobileBlockedCount = 0;
         for (MediaItem item : this.items)
         {
            // Only blocked items are counted; wifi and mobile blocked are subsets of blocked.
            if (item.netBlocked)
            {
               this.blockedCount += 1;
               if (item.wifiBlocked)
                  this.wifiBlockedCount += 1;
               if (item.mobileBlocked)
                  this.mobileBlockedCount += 1;
            }
         }
      }
   }
   @Override
   public boolean equals(Object obj)
   {
      // Identity is folderId alone; name, items and counts are ignored.
      if (obj instanceof AlbumFolder)
      {
         final AlbumFolder other = (AlbumFolder)obj;
         return (this.folderId == other.folderId);
      }
      else
         return false;
   }
   @Override
   public String toString()
   {
      // Leaves out items, counts and hasAdBelow.
      return ("[" + this.folderId + "," + this.name
         + "," + this.sortOrder + "," + this.expanded
         + "," + this.position + "]");
   }

   @Override
   public void writeToParcel(Parcel parcel, int i)
   {
      // Booleans go out as 1 or 0 ints, matching the == 1 checks in the parcel constructor.
      parcel.writeLong(this.folderId);
      parcel.writeString(this.name);
      parcel.writeInt(this.sortOrder);
      parcel.writeInt(this.expanded ? 1 : 0);
      parcel.writeInt(this.position);
      parcel.writeList(this.items);
      parcel.writeInt(this.blockedCount);
      parcel.writeInt(this.wifiBlockedCount);
      parcel.writeInt(this.mobileBlockedCount);
      parcel.writeInt(this.hasAdBelow ? 1 : 0);
   }
}
