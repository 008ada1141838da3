// Stand-in for AppCompat's ColorStateList inflater: reads a <selector> of <item> elements, each
// with android:color (a colour, a colour reference or a theme attribute), an optional
// android:alpha multiplier and any android:state_* attributes, into a ColorStateList.
package inflater;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds a ColorStateList from a selector, with one entry for each item directly under it: the
 * colour has its alpha scaled by android:alpha, and each state attribute is stored positive when
 * true and negative when false.
 */
public final class ColorStateListInflater {

    /** Sorted, as obtainStyledAttributes needs. */
    private static final int[] ITEM_ATTRS = {android.R.attr.color, android.R.attr.alpha};

    private ColorStateListInflater() {
    }

    public static ColorStateList inflate(Resources resources, XmlPullParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        if (!"selector".equals(parser.getName())) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag "
                    + parser.getName());
        }
        ArrayList<int[]> stateSpecs = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        int innerDepth = parser.getDepth() + 1;
        int depth;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG || depth > innerDepth || !"item".equals(parser.getName())) {
                continue;
            }
            TypedArray values = theme != null ? theme.obtainStyledAttributes(attrs, ITEM_ATTRS, 0, 0)
                    : resources.obtainAttributes(attrs, ITEM_ATTRS);
            int color;
            float alpha;
            try {
                color = values.getColor(0, Color.MAGENTA);
                // Only android:alpha is read here, unlike AppCompat, which also reads app:alpha
                // and leaves it out of the state spec.
                alpha = values.getFloat(1, 1.0f);
            } finally {
                values.recycle();
            }
            ArrayList<Integer> states = new ArrayList<>();
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                int name = attrs.getAttributeNameResource(i);
                if (name != 0 && name != android.R.attr.color && name != android.R.attr.alpha) {
                    states.add(attrs.getAttributeBooleanValue(i, false) ? name : -name);
                }
            }
            int[] stateSpec = new int[states.size()];
            for (int i = 0; i < stateSpec.length; i++) {
                stateSpec[i] = states.get(i);
            }
            int alphaValue = Math.min(255, Math.max(0, Math.round(Color.alpha(color) * alpha)));
            colors.add((color & 0xFFFFFF) | (alphaValue << 24));
            stateSpecs.add(stateSpec.length == 0 ? StateSet.WILD_CARD : stateSpec);
        }
        int[] colorArray = new int[colors.size()];
        for (int i = 0; i < colorArray.length; i++) {
            colorArray[i] = colors.get(i);
        }
        return new ColorStateList(stateSpecs.toArray(new int[0][]), colorArray);
    }
}
