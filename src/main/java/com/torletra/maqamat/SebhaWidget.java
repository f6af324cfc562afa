/*
 * Routes widget broadcasts: the tap action goes to Widgets.tap, and the refresh action and system
 * updates both redraw through Widgets.renderSebha.
 */
package com.torletra.maqamat;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/** The Sebha tally widget. */
public class SebhaWidget extends AppWidgetProvider {

    static final String TAP = "com.torletra.maqamat.SEBHA_TAP";
    static final String REFRESH = "com.torletra.maqamat.SEBHA_REFRESH";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TAP.equals(intent.getAction())) {
            Widgets.tap(context);
        } else if (REFRESH.equals(intent.getAction())) {
            Widgets.renderSebha(context);
        } else {
            // Other actions fall to the base provider, whose own dispatch still reaches onUpdate.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        Widgets.renderSebha(context);
    }
}
