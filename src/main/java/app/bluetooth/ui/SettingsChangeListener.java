/*
 * Implements a Firestore-style failure callback that ignores every failure and a preference change
 * listener that shows the new value as the preference summary. Alongside these are static helpers.
 * Some map small int codes to names, returning the string "null" for any other code. Others
 * concatenate strings, rescale a float, put two entries into a map or wrap an ASN.1 vector in a
 * DER sequence. The helpers share no state.
 */
package app.bluetooth.ui;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.HashMap;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERSequence;

public final class SettingsChangeListener implements OnFailureListener, Preference.OnPreferenceChangeListener {
    public static String selectionModeName(int mode) {
        if (mode == 1) {
            return "SINGLE";
        }
        if (mode == 2) {
            return "MULTIPLE";
        }
        if (mode == 3) {
            return "RANGE";
        }
        return "null";
    }

    /**
     * The builder is changed in place, and the whole builder contents are returned, not just the
     * two appended parts. The same holds for appendObject and appendInt.
     */
    public static String appendString(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String appendObject(StringBuilder builder, Object value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * Subtracts offset, multiplies by scale, then adds base. Example: value 5, offset 1, scale 2
     * and base 10 give (5 - 1) * 2 + 10 = 18.
     */
    public static float rescale(float value, float offset, float scale, float base) {
        return (value - offset) * scale + base;
    }

    // Adds the elements as one sequence to the target and returns a fresh vector.
    public static ASN1EncodableVector addAsSequence(ASN1EncodableVector elements, ASN1EncodableVector target) {
        // Callers should keep adding to the returned vector, since elements is now wrapped inside
        // target.
        target.add(new DERSequence(elements));
        return new ASN1EncodableVector();
    }

    public static String joinWithInt(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String join(String first, String second) {
        return first + second;
    }

    public static String appendInt(StringBuilder builder, int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String stageName(int stage) {
        if (stage == 1) {
            return "INITIALIZE";
        }
        if (stage == 2) {
            return "RESOURCE_CACHE";
        }
        if (stage == 3) {
            return "DATA_CACHE";
        }
        if (stage == 4) {
            return "SOURCE";
        }
        if (stage == 5) {
            return "ENCODE";
        }
        if (stage == 6) {
            return "FINISHED";
        }
        return "null";
    }

    /**
     * Example: ("a=b", '=', 1) gives "b". When the character is missing, indexOf gives -1, so an
     * offset of 1 returns the whole text.
     */
    public static String substringAfter(String text, int ch, int offset) {
        return text.substring(text.indexOf(ch) + offset);
    }

    public static String runReasonName(int reason) {
        if (reason == 1) {
            return "INITIALIZE";
        }
        if (reason == 2) {
            return "SWITCH_TO_SOURCE_SERVICE";
        }
        if (reason == 3) {
            return "DECODE_DATA";
        }
        return "null";
    }

    public static Integer putPair(HashMap map, Integer firstKey, String firstValue, int secondKey,
            String secondValue) {
        // Both entries go into the same map, and the boxed second key is returned to the caller.
        map.put(firstKey, firstValue);
        Integer boxedKey = secondKey;
        map.put(boxedKey, secondValue);
        return boxedKey;
    }

    public static String joinWithLong(String prefix, long value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String priorityName(int priority) {
        if (priority == 1) {
            return "LOW";
        }
        if (priority == 2) {
            return "NORMAL";
        }
        if (priority == 3) {
            return "HIGH";
        }
        if (priority == 4) {
            return "IMMEDIATE";
        }
        return "null";
    }

    public static String join(String first, String second, String third, String fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth).toString();
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }

    public static String joinWithInt(String prefix, int value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    // Failures are ignored.
    @Override
    public void onFailure(Exception ex) {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue must not be null here, or toString throws.
        final String stringValue = newValue.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the entry that matches the new value.
            final ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue gives -1 when nothing matches, and then null is passed instead of
            // indexing the entries out of range.
            final int index = listPreference.findIndexOfValue(stringValue);

            // The summary shows the visible entry label rather than the stored value. Example:
            // entries {"Celsius", "Fahrenheit"} with values {"c", "f"} and new value "f" show
            // "Fahrenheit".
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);
        } else {
            // For all other preferences, use the value's string representation.
            preference.setSummary(stringValue);
        }

        // Returning true accepts the change, so the preference also stores the new value.
        return true;
    }
}
