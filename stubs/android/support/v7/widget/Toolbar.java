// Stands in for the Android support library's v7 Toolbar and hands the work to the framework's.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context, AttributeSet attrs) { super(context, attrs); }
}
