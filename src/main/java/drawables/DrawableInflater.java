package drawables;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static wrappers around {@link Drawable} inflation calls.
 */
public final class DrawableInflater {

	/**
	 * Calls {@link TypedArray#getChangingConfigurations()}.
	 * @param a the array
	 * @return the configuration
	 */
	public static int getChangingConfigs(TypedArray a) {
		// The result is a bitmask of configuration changes that can alter the array's values.
		return a.getChangingConfigurations();
	}

	/**
	 * Calls {@link Drawable#inflate(android.content.res.Resources, XmlPullParser, AttributeSet, android.content.res.Resources.Theme)}.
	 * @param d the drawable to inflate
	 * @param r the resources used
	 * @param parser the parser used
	 * @param attrs the attribute set
	 * @param theme the theme
	 * @throws XmlPullParserException if error during parsing
	 * @throws IOException if error during inflation
	 */
	public static void inflateDrawable(Drawable d, Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
		// The themed inflate overload exists from API 21 onward, and the theme may be null.
		d.inflate(r, parser, attrs, theme);
	}

	/**
	 * Calls {@link Drawable#createFromXmlInner(android.content.res.Resources, XmlPullParser, AttributeSet, android.content.res.Resources.Theme)}.
	 * @param r the resources used
	 * @param parser the parser used
	 * @param attrs the attribute set
	 * @param theme the theme
	 * @return a drawable from the file
	 * @throws XmlPullParserException if error during parsing
	 * @throws IOException if error during creation
	 */
	public static Drawable createDrawableFromXml(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
		// The parser must already sit on the drawable's start tag, because that element's name
		// picks the drawable class.
		return Drawable.createFromXmlInner(r, parser, attrs, theme);
	}
}
