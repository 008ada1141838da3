package app.gallery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A count of -1 means not yet computed; the all and any checks recompute only when force is true,
 * otherwise they use the stored value, stale or -1, as it is.
 */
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
   public boolean selected = false;
   public int position = 0;
   public ArrayList<MediaItem> items;
   public int selectedCount = -1;
   public int checkedCount = -1;
   public int lockedCount = -1;
   public boolean pinned = false;
   
   //constructors
   public AlbumFolder(long folderId, String name, int sortOrder,
      boolean selected, int position)
   {
      this.folderId = folderId;
      this.name = name;
      this.sortOrder = sortOrder;
      this.selected = selected;
      this.position = position;
   }
   public AlbumFolder(String name, int sortOrder,
      boolean selected, int position)
   {
      this.name = name;
      this.sortOrder = sortOrder;
      this.selected = selected;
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
   public AlbumFolder(Parcel parcel)
   {
      this.folderId = parcel.readLong();
      this.name = parcel.readString();
      this.sortOrder = parcel.readInt();
      this.selected = (parcel.readInt() == 1);
      this.position = parcel.readInt();
      this.items = parcel.readArrayList(MediaItem.class.getClassLoader());
      this.selectedCount = parcel.readInt();
      this.checkedCount = parcel.readInt();
      this.lockedCount = parcel.readInt();
      this.pinned = (parcel.readInt() == 1);
   }
   
   //member methods
   public ArrayList<MediaItem> getItems()
   {
      // Created on first access so callers can add to the list even when no items were set or
      // parcelled.
      if (this.items == null)
         this.items = new ArrayList<MediaItem>();
      return this.items;
   }
   public String getName()
      { return (this.name == null) ? "" : this.name; }
   public boolean isAnySelected(boolean force)
   {
      if ((this.selectedCount == -1) && force)
         updateCounts();
      return (this.selectedCount > 0);
   }
   @Override
   public int describeContents()
      { return 0; }
   public boolean isCheckedAll(boolean force)
   {
      if ((this.checkedCount == -1) && force)
         updateCounts();
      // Compares against all items, not just flagged ones: 3 items, 2 flagged, 1 of those pinned
      // gives checkedCount 1, so this is false.
      return (this.checkedCount == getItems().size());
   }
   public boolean isLockedAll(boolean force)
   {
      if ((this.lockedCount == -1) && force)
         updateCounts();
      return (this.lockedCount == getItems().size());
   }
   public boolean isSelectedAll(boolean force)
   {
      if ((this.selectedCount == -1) && force)
         updateCounts();
      return (this.selectedCount == getItems().size());
   }
   public void updateCounts()
   {
      // With a null or empty list the counts keep their earlier values, so on a folder that never
      // had items they stay -1 and the all checks return false.
      if ((this.items != null) && (this.items.size() > 0))
      {
         this.selectedCount = this.checkedCount = this.lockedCount = 0;
         for (MediaItem item : this.items)
         {
            // Only flagged items are counted; checked and locked are subsets of selected.
            if (item.flagged)
            {
               this.selectedCount += 1;
               if (item.pinned)
                  this.checkedCount += 1;
               if (item.hidden)
                  this.lockedCount += 1;
            }
         }
      }
   }
   @Override
   public boolean equals(Object obj)
   {
      // Identity is folderId alone; folders built without an id all share -1 and compare equal.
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
      return ("[" + this.folderId + "," + this.name
         + "," + this.sortOrder + "," + this.selected
         + "," + this.position + "]");
   }

   @Override
   public void writeToParcel(Parcel parcel, int i)
   {
      parcel.writeLong(this.folderId);
      parcel.writeString(this.name);
      parcel.writeInt(this.sortOrder);
      parcel.writeInt(this.selected ? 1 : 0);
      parcel.writeInt(this.position);
      parcel.writeList(this.items);
      parcel.writeInt(this.selectedCount);
      parcel.writeInt(this.checkedCount);
      parcel.writeInt(this.lockedCount);
      parcel.writeInt(this.pinned ? 1 : 0);
   }
}
