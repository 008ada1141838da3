/*
 * Describes one entry, identified by appId, uid, name and package name, with a summary, flags for
 * system, launchable and net/wifi/mobile blocked, and selection state, and carries it across
 * Android parcels. The identity fields are final and set once by a constructor; the rest are
 * public and mutable. AlbumFolder.updateCounts reads the three blocked flags to tally its counts.
 * The parcel constructor must read the fields in the exact order that writeToParcel writes them.
 */
package app.gallery;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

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
   public final long appId;
   public final String packageName;
   public final int uid;
   public final String name;
   /**
    * Neither field constructor sets this, so it stays 0 unless it is assigned directly or read
    * from a parcel.
    */
   public long groupId;
   public String summary;
   public boolean system = false;
   public boolean launchable = false;
   public boolean netBlocked = false;
   public boolean wifiBlocked = false;
   public boolean mobileBlocked = false;
   public int userId;
   /**
    * Not written to the parcel, so an item rebuilt from a parcel has a null icon.
    */
   public Drawable icon;
   public long selectedLastTime = 0;
   /**
    * Starts true, unlike the other flags.
    */
   public boolean showingWarning = true;
   public boolean selected;
   
   //constructors
   public MediaItem(long appId, int uid, final String name, final String packageName,
      final String summary, boolean system, boolean launchable)
   {
      this.appId = appId;
      this.uid = uid;
      this.name = name;
      this.packageName = packageName;
      this.summary = summary;
      this.system = system;
      this.launchable = launchable;
   }
   
   /**
    * Leaves summary null, groupId and userId zero, and every flag false except showingWarning.
    */
   public MediaItem(long appId, int uid, final String name, final String packageName)
   {
      this.appId = appId;
      this.uid = uid;
      this.name = name;
      this.packageName = packageName;
   }
   
   /**
    * Booleans are read as ints where only 1 means true; any other value gives false.
    */
   public MediaItem(Parcel parcel)
   {
      this.groupId = parcel.readLong();
      this.appId = parcel.readLong();
      this.uid = parcel.readInt();
      this.name = parcel.readString();
      this.packageName = parcel.readString();
      this.summary = parcel.readString();
      this.system = (parcel.readInt() == 1);
      this.launchable = (parcel.readInt() == 1);
      this.netBlocked = (parcel.readInt() == 1);
      this.wifiBlocked = (parcel.readInt() == 1);
      this.mobileBlocked = (parcel.readInt() == 1);
      this.userId = parcel.readInt();
      this.selectedLastTime = parcel.readLong();
      this.showingWarning = (parcel.readInt() == 1);
      this.selected = (parcel.readInt() == 1);
   }

   //member methods
   public String getTitle()
   {
      // Never returns null; a missing name becomes an empty string.
      return (this.name == null) ? "" : this.name;
   }
   
   @Override
   public int describeContents()
   { return 0; }
   
   @Override
   public String toString()
   {
      // Needs a non-null packageName, since hashCode is called on it.
      return ("[" + this.name + "," + this.uid
         + "," + this.packageName + "," + this.appId
         + "," + this.packageName.hashCode() + "]");
   }

   @Override
   public void writeToParcel(Parcel parcel, int i)
   {
      // groupId goes first, ahead of appId, and must stay first to match the reader.
      parcel.writeLong(this.groupId);
      parcel.writeLong(this.appId);
      parcel.writeInt(this.uid);
      parcel.writeString(this.name);
      parcel.writeString(this.packageName);
      parcel.writeString(this.summary);
      parcel.writeInt(this.system ? 1 : 0);
      parcel.writeInt(this.launchable ? 1 : 0);
      parcel.writeInt(this.netBlocked ? 1 : 0);
      parcel.writeInt(this.wifiBlocked ? 1 : 0);
      parcel.writeInt(this.mobileBlocked ? 1 : 0);
      parcel.writeInt(this.userId);
      parcel.writeLong(this.selectedLastTime);
      parcel.writeInt(this.showingWarning ? 1 : 0);
      parcel.writeInt(this.selected ? 1 : 0);
   }
}
