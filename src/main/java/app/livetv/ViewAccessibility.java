/*
 * Marks a label as an accessibility heading so screen readers announce it as one.
 */
package app.livetv;

import android.widget.TextView;

public abstract class ViewAccessibility {
    public static void setHeading(TextView label) {
        label.setAccessibilityHeading(true);
    }
}
