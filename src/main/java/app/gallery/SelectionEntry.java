/*
 * Wraps one row of a selectable list: a folder, an item paired with its folder, or an empty
 * placeholder, told apart by kind. A folder entry leaves item null, an item entry fills both
 * fields, and a placeholder fills neither. The nested folder and item are parcelled with the
 * entry, in the same order on write and read.
 */
package app.gallery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SelectionEntry implements Parcelable
{
   public final static int TYPE_PLACEHOLDER = 3;
   public final static int TYPE_FOLDER = 1;
   public final static int TYPE_ITEM = 2;
   
   /**
    * Parcelable Creator
    */
   public final static Parcelable.Creator<SelectionEntry> CREATOR = new Parcelable.Creator()
   {
      @Override
      public SelectionEntry createFromParcel(Parcel parcel)
         { return new SelectionEntry(parcel); }
      @Override
      public SelectionEntry[] newArray(int size)
         { return new SelectionEntry[size]; }
   };
   
   //public variables
   public final AlbumFolder folder;
   public final MediaItem item;
   /**
    * One of the TYPE_ constants when built by a constructor; the parcel constructor takes whatever
    * int it reads.
    */
   public final int kind;
   public boolean expanded;
   
   //constructors
   public SelectionEntry()
   {
      this.folder = null;
      this.item = null;
      this.kind = TYPE_PLACEHOLDER;
   }
   public SelectionEntry(AlbumFolder folder, boolean expanded)
   {
      this.item = null;
      this.folder = folder;
      this.kind = TYPE_FOLDER;
      this.expanded = expanded;
   }
   public SelectionEntry(MediaItem item, AlbumFolder folder)
   {
      this.item = item;
      this.folder = folder;
      this.kind = TYPE_ITEM;
      this.expanded = false;
   }
   public SelectionEntry(Parcel parcel)
   {
      // A null written by writeParcelable is read back as null, so placeholder and folder entries
      // round-trip with their empty fields.
      this.folder = parcel.readParcelable(AlbumFolder.class.getClassLoader());
      this.item = parcel.readParcelable(MediaItem.class.getClassLoader());
      this.kind = parcel.readInt();
      this.expanded = (parcel.readInt() == 1);
   }
   
   //member methods
   public ArrayList<MediaItem> getItems()
      { return this.folder.getItems(); }
   /**
    * Decided by kind only, not by whether folder or item is null.
    */
   public boolean isFolder()
      { return (this.kind == TYPE_FOLDER); }
   public boolean isItem()
      { return (this.kind == TYPE_ITEM); }
   @Override
   public int describeContents()
   { return 0; }

   @Override
   public void writeToParcel(Parcel parcel, int i)
   {
      parcel.writeParcelable(this.folder, i);
      parcel.writeParcelable(this.item, i);
      parcel.writeInt(this.kind);
      parcel.writeInt(this.expanded ? 1 : 0);
   }
}
