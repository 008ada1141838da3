/*
 * Supplies a value on demand from one of several source objects, chosen by the kind constant that
 * the matching constructor sets. provide() switches on kind: a callback yields its service value
 * in lowercase, a result holder yields its result, and a path source yields Registry.current.value
 * without consulting the stored object. Cursor and preference sources yield null. A thumbnail
 * spec, or any other kind, yields DefaultValues.instance.
 */
package app.upload;

import java.util.Locale;
import java.util.Objects;

import common.CursorSource;
import common.PathSource;
import common.PreferenceSource;
import common.ResultHolder;
import common.ValueSupplier;
import defaults.DefaultValues;
import registry.Registry;
import thumbnails.ThumbnailSpec;

public final class SourceProvider implements ValueSupplier
{
   public final static int IS_CALLBACK = 0;
   public final static int IS_PATH = 1;
   public final static int IS_RESULT = 2;
   public final static int IS_CURSOR = 3;
   public final static int IS_PREF = 4;
   public final static int IS_THUMBNAIL = 5;
   
   //member variables
   public final int kind;
   public final Object source;
   
   //constructors
   public SourceProvider(UploadCallback cb)
      { this.kind = IS_CALLBACK; this.source = cb; }
   public SourceProvider(ResultHolder cb)
      { this.kind = IS_RESULT; this.source = cb; }
   public SourceProvider(PathSource cb)
      { this.kind = IS_PATH; this.source = cb; }
   public SourceProvider(CursorSource cb)
      { this.kind = IS_CURSOR; this.source = cb; }
   public SourceProvider(PreferenceSource cb)
      { this.kind = IS_PREF; this.source = cb; }
   public SourceProvider(ThumbnailSpec cb)
      { this.kind = IS_THUMBNAIL; this.source = cb; }
   
   //methods
   @Override
   public final Object provide()
   {
      switch (this.kind)
      {
         case IS_CALLBACK:
         {
            // Requires the callback's service field to hold a String; Locale.ROOT keeps the
            // lowercasing the same on every device locale, for example for the Turkish dotted and
            // dotless i.
            String value = ((String)((UploadCallback)this.source).service).toLowerCase(Locale.ROOT);
            Objects.requireNonNull(value, "Cannot return null from a non-@Nullable @Provides method");
            return value;
         }
         case IS_RESULT:
            return ((ResultHolder)this.source).result;
         // The stored PathSource is ignored; the value comes from shared registry state.
         case IS_PATH:
            return Registry.current.value;
         case IS_CURSOR:
         case IS_PREF:
            return null;
         default:
            //also used for IS_THUMBNAIL
            return DefaultValues.instance;
      }
   }
}
