/*
 * Holds one stored record (row id, title, summary, config string and update time) and carries it
 * across Android parcels. The parcel constructor reads the fields in the same order that
 * writeToParcel writes them.
 */
package app.gallery;

import android.os.Parcel;
import android.os.Parcelable;

public class SummaryEntry implements Parcelable
{
   /**
    * Parcelable Creator
    */
   public final static Parcelable.Creator<SummaryEntry> CREATOR = new Parcelable.Creator()
   {
      @Override
      public SummaryEntry createFromParcel(Parcel parcel)
         { return new SummaryEntry(parcel); }
      @Override
      public SummaryEntry[] newArray(int size)
         { return new SummaryEntry[size]; }
   };
   
   //public variables
   public long rowId;
   public String title = null;
   public String summary;
   public String config = null;
   public long updatedAt;
   
   //constructors
   public SummaryEntry()
      {}
   /**
    * Fills every field, unlike the no-argument constructor, which leaves the strings null and the
    * longs 0.
    */
   public SummaryEntry(long rowId, String title, String summary,
      String config, long updatedAt)
   {
      this.rowId = rowId;
      this.title = title;
      this.summary = summary;
      this.config = config;
      this.updatedAt = updatedAt;
   }
   /**
    * The order must stay rowId, title, summary, config, updatedAt to match writeToParcel.
    */
   public SummaryEntry(Parcel parcel)
   {
      this.rowId = parcel.readLong();
      this.title = parcel.readString();
      this.summary = parcel.readString();
      this.config = parcel.readString();
      this.updatedAt = parcel.readLong();
   }

   //member methods
   @Override
   public int describeContents()
      { return 0; }
   
   /**
    * Shows only title and summary; a null field prints as "null".
    */
   @Override
   public String toString()
      { return ("[" + this.title + ": " + this.summary + "]"); }
   
   @Override
   public void writeToParcel(Parcel parcel, int i)
   {
      // writeString and readString keep null strings null across the parcel.
      parcel.writeLong(this.rowId);
      parcel.writeString(this.title);
      parcel.writeString(this.summary);
      parcel.writeString(this.config);
      parcel.writeLong(this.updatedAt);
   }
}
