/*
 * Resolves color state lists for a context. On API 23 and later the context's own
 * getColorStateList is tried first. Before that, a per-context cache guarded by cacheLock is
 * consulted, and an entry whose stored Configuration no longer equals the current one is dropped.
 * On a miss, inflateColorStateList skips plain color values via isColorInt and parses XML through
 * ColorStateListInflater against the context's theme, and a successful result is cached with its
 * configuration. When inflation yields nothing, the framework's lookup is the fallback, and
 * drawables are delegated to DrawableManager.
 */
package compat.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

import drawable.DrawableManager;
import inflater.ColorStateListInflater;

@SuppressLint("RestrictedAPI")
public final class ThemedColorResources {

    /**
     * One TypedValue per thread, reused by isColorInt so each lookup avoids an allocation without
     * threads sharing an instance.
     */
    public static final ThreadLocal<TypedValue> typedValueHolder = new ThreadLocal<>();

    /**
     * Cache used to store the last android.content.res.ColorStateList instance created
     * from a color resource.
     */
    public static final WeakHashMap<Context, SparseArray<CachedColorStateList>> colorCache =
            new WeakHashMap<>(0);

    /**
     * Guards every read and write of colorCache, since neither WeakHashMap nor SparseArray is
     * synchronized; contexts are weak keys, so a context's entries can go once it is otherwise
     * unreachable.
     */
    public static final Object cacheLock = new Object();

    public static ColorStateList getColorStateList(Context context, int resId) {
        ColorStateList tintList = null;

        // From API 23 the framework resolves themed color state lists itself, so the cache lookup
        // is skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tintList = context.getColorStateList(resId);
        } else {
            synchronized (cacheLock) {
                // If we have a cached tint list, return it
                SparseArray<CachedColorStateList> entries = colorCache.get(context);
                if (entries != null && entries.size() > 0) {
                    final CachedColorStateList tl = entries.get(resId);
                    if (tl != null) {
                        // An entry is reused only if the configuration captured when it was cached
                        // equals the current one; after a change such as orientation, the entry is
                        // removed and the list is inflated again below.
                        if (tl.configuration.equals(context.getResources().getConfiguration())) {
                            tintList = tl.colorStateList;
                        } else {
                            // The configuration changed so remove the cached entry
                            entries.remove(resId);
                        }
                    }
                }
            }
        }

        if (tintList != null) {
            return tintList;
        }

        Resources resources = context.getResources();

        // Null here means either a color literal or a failed inflation, and both go to the
        // framework fallback at the end.
        final ColorStateList csl = inflateColorStateList(context, resources, resId);

        if (csl != null) {
            synchronized (cacheLock) {
                SparseArray<CachedColorStateList> entries = colorCache.get(context);
                if (entries == null) {
                    entries = new SparseArray<>();
                    colorCache.put(context, entries);
                }
                // append replaces any existing value for the same resId, so each id keeps only its
                // newest list.
                entries.append(resId,
                        new CachedColorStateList(csl, context.getResources().getConfiguration()));
            }
            return csl;
        }

        // Reached for color literals or failed XML inflation, so the framework builds the list
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        } else {
            //noinspection deprecation
            return context.getResources().getColorStateList(resId);
        }
    }

    private static ColorStateList inflateColorStateList(Context context,
            Resources resources, int resId) {
        // A color literal has no XML to parse, so null sends the caller to the framework path.
        if (isColorInt(context, resId)) {
            return null;
        }
        final XmlResourceParser parser = resources.getXml(resId);
        try {
            // Passing the context's theme lets theme attribute references inside the XML resolve.
            return ColorStateListInflater.inflate(resources, parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to " +
                    "the framework", e);
        }
        return null;
    }

    private static boolean isColorInt(Context context, int resId) {
        Resources r = context.getResources();
        TypedValue tv = getTypedValue();

        // With resolveRefs true, references are followed, so an id that aliases a color literal
        // also counts as a color int.
        r.getValue(resId, tv, true);

        return tv.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                tv.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    private static TypedValue getTypedValue() {
        TypedValue tv = typedValueHolder.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueHolder.set(tv);
        }
        return tv;
    }

    public static Drawable getDrawable(Context context, int resId) {
        return DrawableManager.get().getDrawable(context, resId);
    }

    /**
     * Pairs an inflated list with the Configuration read when it was cached, for the equality
     * check in getColorStateList.
     */
    public static class CachedColorStateList {

        public final ColorStateList colorStateList;
        public final Configuration configuration;

        public CachedColorStateList(ColorStateList csl, Configuration config) {
            colorStateList = csl;
            configuration = config;
        }
    }
}
