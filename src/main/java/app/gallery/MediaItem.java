package app.gallery;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parcel layout is the field order in writeToParcel; the Parcel constructor must read the same
 * fields in the same order and types, or every later field is misread.
 */
public class MediaItem implements Parcelable
{
   /**
    * Parcelable Creator
    */
   public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator()
   {
      @Override
      public MediaItem createFromParcel(Parcel parcel)
         { return new MediaItem(parcel); }
      @Override
      public MediaItem[] newArray(int size)
         { return new MediaItem[size]; }
   };
   
   //public variables
   public final long itemId;
   public final String path;
   public final int type;
   public final String title;
   public long dateAdded;
   public String subtitle;
   public boolean checked = false;
   public boolean starred = false;
   public boolean flagged = false;
   public boolean pinned = false;
   public boolean hidden = false;
   public int duration;
   public Drawable icon;
   public long timestamp = 0;
   public boolean visible = true;
   public boolean enabled;
   
   //constructors
   public MediaItem(long itemId, int type, final String title, final String path,
      final String subtitle, boolean checked, boolean starred)
   {
      this.itemId = itemId;
      this.type = type;
      this.title = title;
      this.path = path;
      this.subtitle = subtitle;
      this.checked = checked;
      this.starred = starred;
   }
   
   /**
    * Leaves subtitle null, dateAdded and duration zero, and every flag false except visible.
    */
   public MediaItem(long itemId, int type, final String title, final String path)
   {
      this.itemId = itemId;
      this.type = type;
      this.title = title;
      this.path = path;
   }
   
   public MediaItem(Parcel parcel)
   {
      this.dateAdded = parcel.readLong();
      this.itemId = parcel.readLong();
      this.type = parcel.readInt();
      this.title = parcel.readString();
      this.path = parcel.readString();
      this.subtitle = parcel.readString();
      // Booleans travel as ints, and only 1 reads back as true.
      this.checked = (parcel.readInt() == 1);
      this.starred = (parcel.readInt() == 1);
      this.flagged = (parcel.readInt() == 1);
      this.pinned = (parcel.readInt() == 1);
      this.hidden = (parcel.readInt() == 1);
      this.duration = parcel.readInt();
      this.timestamp = parcel.readLong();
      this.visible = (parcel.readInt() == 1);
      this.enabled = (parcel.readInt() == 1);
   }

   //member methods
   public String getTitle()
   {
      // Never returns null; a missing title becomes an empty string.
      return (this.title == null) ? "" : this.title;
   }
   
   @Override
   public int describeContents()
   { return 0; }
   
   @Override
   public String toString()
   {
      return ("[" + this.title + "," + this.type
         + "," + this.path + "," + this.itemId
         + "," + this.path.hashCode() + "]");
   }

   @Override
   public void writeToParcel(Parcel parcel, int i)
   {
      // dateAdded goes first, ahead of itemId, and must stay first to match the reader.
      parcel.writeLong(this.dateAdded);
      parcel.writeLong(this.itemId);
      parcel.writeInt(this.type);
      parcel.writeString(this.title);
      parcel.writeString(this.path);
      parcel.writeString(this.subtitle);
      parcel.writeInt(this.checked ? 1 : 0);
      parcel.writeInt(this.starred ? 1 : 0);
      parcel.writeInt(this.flagged ? 1 : 0);
      parcel.writeInt(this.pinned ? 1 : 0);
      parcel.writeInt(this.hidden ? 1 : 0);
      parcel.writeInt(this.duration);
      parcel.writeLong(this.timestamp);
      parcel.writeInt(this.visible ? 1 : 0);
      parcel.writeInt(this.enabled ? 1 : 0);
   }
}
