package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.dorvezo.iza.R;

/**
 * Stand-in: the screens call MenuItemCompat under its ProGuard name {@code g}, which the real
 * support-compat does not have. It turns the refresh item's progress spinner on and off.
 */
public class g {

    /** Shows an indeterminate progress spinner in place of the item. */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }

    /** Removes the spinner, showing the item again. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView((View) null);
    }
}
