/*
 * Draws the home-screen button for each widget id. A tap opens ToggleService, and the icon shows
 * the state held in App: glow while recording, normal during a call that is not being recorded,
 * gray otherwise.
 */
package com.welretix.digitalcallrecorder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.welretix.digitalcallrecorder.activities.ToggleService;

public class Widget extends AppWidgetProvider {

    private final static String logTag = "Widget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            Intent intent = new Intent(context, ToggleService.class);
            // getActivity starts ToggleService as an activity. Request code 0 and flags 0 give
            // every widget the same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            RemoteViews view = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            view.setOnClickPendingIntent(R.id.buttonw, pendingIntent);

            // isRecording outranks callInProgress, so a recorded call always glows.
            if (App.isRecording) {
                view.setImageViewResource(R.id.buttonw, R.drawable.ic_launcher_glow);
            } else {
                if (App.callInProgress) {
                    view.setImageViewResource(R.id.buttonw, R.drawable.ic_launcher_normal);
                } else {
                    view.setImageViewResource(R.id.buttonw, R.drawable.ic_launcher_gray);
                }
            }
            appWidgetManager.updateAppWidget(widgetId, view);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
