/*
 * Static helpers for screens: tinting and lightening the status bar, writing amount strings as
 * Rupiah, reading the screen width in pixels and recoloring menu icons.
 */
package cashflow.project.fy.catatankeuangan.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Tools {

    public static void setSystemBarColor(Activity act, int color) {
        // setStatusBarColor exists only from API 21, so older devices keep their bar. color is a
        // color resource id, resolved through getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(act.getResources().getColor(color));
        }
    }

    public static void setSystemBarLight(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View view = act.getWindow().getDecorView();
            // The light status bar flag exists from API 23; ORing it in keeps the flags already
            // set.
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Writes an amount as Rupiah are written: "1.5E7" gives "15.000.000".
     */
    public static String currencyFormat(String amount) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        // The pattern drops the fraction and rounds half to even, so "2500.5" gives "2.500". A
        // null or non-numeric amount throws.
        return new DecimalFormat("#,##0", symbols).format(Double.parseDouble(amount));
    }

    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void changeMenuIconColor(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable == null) continue;
            // Drawables from one resource share state, so mutate comes first to keep the filter
            // off other uses of the same icon.
            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
