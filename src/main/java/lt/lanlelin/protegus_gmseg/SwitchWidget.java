/*
 * Drives a home-screen widget that shows one switch's name and on/off icon, and opens
 * SwitchActionActivity when tapped. A main preferences file maps each widget id to an item id
 * under "w<id>" and a type under "w<id>_t". That pair picks a per-item preferences file holding
 * switch_name, pgm_state, icon_number and pgm_id. updateWidgetsForSwitch finds the widgets whose
 * pgm_id matches a switch, and saveAndBroadcastUpdate writes the new state and sends
 * ACTION_APPWIDGET_UPDATE to this provider. onUpdate then redraws each widget through
 * updateWidget, and onDeleted drops the mapping and clears the per-item file.
 */
package lt.lanlelin.protegus_gmseg;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.widget.RemoteViews;

import util.Logger;

import java.io.File;

import lt.lanlelin.protegus_gmseg.activities.SwitchActionActivity;

/**
 * Implementation of App Widget functionality.
 */
public class SwitchWidget extends AppWidgetProvider {

    /**
     * Looks for a file at <filesDir>/switch_icons/<widgetItemIcon>/on/icon.png, or /off/ when isOn
     * is false; icon "3" in the on state gives switch_icons/3/on/icon.png. The bundled icon_pgm_on
     * or icon_pgm_off drawable is used when the API level is below 23, when the file is missing,
     * or when decodeFile returns null for an unreadable image.
     */
    private static void updateIcon(RemoteViews views, boolean isOn, String widgetItemIcon, Context context) {
        boolean found = false;

        // Custom icons are only applied when Icon is available (API 23+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File iconDir = new File(context.getFilesDir() + "/switch_icons/" + widgetItemIcon);
            if (iconDir.exists() && iconDir.isDirectory()) {
                File state = new File(iconDir.getPath() + (isOn ? "/on" : "/off") + "/icon.png");
                if (state.exists()) {
                    Bitmap icon = BitmapFactory.decodeFile(state.getPath());
                    if (icon != null) {
                        views.setImageViewIcon(R.id.widget_icon, Icon.createWithBitmap(icon));
                        found = true;
                    }
                }
            }
        }

        if (!found) {
            if (isOn) {
                views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_on);
            } else {
                views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_off);
            }
        }
    }

    /**
     * Rebuilds one widget from preferences. Type 0 reads the file
     * "lt.lanlelin.protegus_gmseg.SwitchWidget.<item>" and type 1 reads the same name with ".1"
     * added. For example, widget 42 mapped to item 7 with type 1 reads "...SwitchWidget.7.1".
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        log("UPDATE: Widget " + appWidgetId);


        /** Getting the stored data **/
        SharedPreferences sharedPreferences = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget", Context.MODE_PRIVATE);
        // A value of 0 means the widget has no mapping yet.
        int storedItemId = sharedPreferences.getInt("w" + appWidgetId, 0);
        int widgetType = sharedPreferences.getInt("w" + appWidgetId + "_t", 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.switch_widget);

        // An unmapped widget returns before updateAppWidget, so whatever layout it already shows
        // stays in place.
        if (storedItemId == 0) {
            return;
        }

        SharedPreferences prefs = null;

        if (widgetType == 0) {
            prefs = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget." + storedItemId, Context.MODE_PRIVATE);
        } else if (widgetType == 1) {
            prefs = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget." + storedItemId  + "." + widgetType, Context.MODE_PRIVATE);

        }

        // Type values other than 0 and 1 leave prefs null, and the widget is not redrawn.
        if (prefs == null) {
            return;
        }

        // Missing keys fall back to the label "N/A", the off state and icon "0".
        String widgetItemName = prefs.getString("switch_name", "N/A");

        boolean stateOn = prefs.getBoolean("pgm_state", false);
        String widgetItemIcon = prefs.getString("icon_number", "0");

        views.setTextViewText(R.id.appwidget_text, widgetItemName);

        updateIcon(views, stateOn, widgetItemIcon, context);

        // Configure Intent
        Intent intent = new Intent(context, SwitchActionActivity.class);
        // The extras hold the icon, state and ids as drawn by this update, so a tap carries the
        // values the widget currently shows.
        intent.putExtra("icon_number", widgetItemIcon);
        intent.putExtra("widget_id", appWidgetId);
        intent.putExtra("is_on", stateOn);
        intent.putExtra("item_id", storedItemId);
        intent.putExtra("widget_type", widgetType);
        intent.setAction("handleWidget");
        // The system reuses a PendingIntent whose intent and request code are equal, and extras do
        // not count toward that equality. The request code is therefore what tells different
        // widgets' intents apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, Logger.getRequestCode(context), intent, 0);

        // The icon and the label both fire the same intent.
        views.setOnClickPendingIntent(R.id.widget_icon, pendingIntent);
        views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Persists the new state for widget appWidgetId and asks this provider to redraw it. The write
     * must come before the broadcast, because onUpdate reads these same preferences. apply()
     * updates the in-memory copy at once, so the redraw in this process sees the new value.
     */
    public static void saveAndBroadcastUpdate(Context context, Integer appWidgetId, boolean on, int icon) {
        log("Init update widget: " + appWidgetId);

        /** Getting the stored data **/
        SharedPreferences sharedPreferences = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget", Context.MODE_PRIVATE);
        int storedId = sharedPreferences.getInt("w" + appWidgetId, 0);
        int widgetType = sharedPreferences.getInt("w" + appWidgetId + "_t", 0);


        // An unmapped widget gets no write and no broadcast.
        if (storedId == 0) {
            log("Preference ID = 0");
            return;
        }
        log("UPDATE_INIT: Switch ID is " + storedId);


        /** Setting the state **/
        SharedPreferences prefs = null;

        if (widgetType == 0) {
            prefs = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget." + storedId, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("pgm_state", on);
            // The icon is stored as a String because updateWidget reads icon_number with
            // getString. Reading a value stored as an int that way throws ClassCastException.
            edit.putString("icon_number", String.valueOf(icon));
            edit.apply();
        } else if (widgetType == 1) {
            prefs = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget." + storedId  + "." + widgetType, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("pgm_state", on);
            edit.putString("icon_number", String.valueOf(icon));
            edit.apply();
        }


        /** Sending broadcast **/
        Intent updateIntent = new Intent(context, SwitchWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // AppWidgetProvider passes EXTRA_APPWIDGET_IDS to onUpdate, so only this one widget is
        // redrawn.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        context.sendBroadcast(updateIntent);

    }

    /**
     * Walks every placed instance of this provider and reads each mapped widget's pgm_id. Each
     * widget whose pgm_id equals switchId gets its own save and broadcast. For example, with
     * widgets 10 and 11 both holding pgm_id 5, a call with switchId 5 updates both and sends two
     * broadcasts.
     */
    public static void updateWidgetsForSwitch(Context context, Integer switchId, boolean on, int icon) {
        // Initialising widget manager and reading app widget ids
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), SwitchWidget.class.getName()));
        SharedPreferences sharedPreferences;
        int widgetType;
        int storedId;
        int switchIdAtWidget;

        sharedPreferences = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget", Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            storedId = sharedPreferences.getInt("w" + appWidgetId, 0);
            widgetType = sharedPreferences.getInt("w" + appWidgetId + "_t", 0);
            // Reset for each widget, so an unknown type value is treated the same as a missing
            // pgm_id.
            switchIdAtWidget = 0;

            if (storedId == 0)
                continue;


            if (widgetType == 0) {
                SharedPreferences prefs = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget." + storedId, Context.MODE_PRIVATE);
                switchIdAtWidget = prefs.getInt("pgm_id", 0);
            } else if (widgetType == 1) {
                SharedPreferences prefs = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget." + storedId + "." + widgetType, Context.MODE_PRIVATE);
                switchIdAtWidget = prefs.getInt("pgm_id", 0);
            }

            // A pgm_id of 0, whether missing or stored, is logged and skipped rather than
            // compared.
            if (switchIdAtWidget != 0) {
                if (switchIdAtWidget == switchId) {
                    saveAndBroadcastUpdate(context, appWidgetId, on, icon);
                }
            } else {
                log("Nerastas pgm id");
            }
        }
    }

    /**
     * For each removed widget that has a mapping, both mapping keys are removed and then the
     * per-item file is emptied with clear(). Widgets without a mapping are left untouched.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        log("Widget deleted.");
        int storedItemId;
        SharedPreferences prefs;
        SharedPreferences.Editor edit;
        int widgetType;

        for (int appWidgetId : appWidgetIds) {
            log("Widget: " + appWidgetId);


            prefs = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget", Context.MODE_PRIVATE);

            storedItemId = prefs.getInt("w" + appWidgetId, 0);
            widgetType = prefs.getInt("w" + appWidgetId + "_t", 0);

            if (storedItemId != 0) {
                /** Removing current widget reference **/
                prefs = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget", Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.remove("w" + appWidgetId);
                edit.remove("w" + appWidgetId + "_t");
                edit.apply();


                /** Deleting switch preference **/
                if (widgetType == 0) {
                    edit = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget." + storedItemId, Context.MODE_PRIVATE).edit();
                    edit.clear();
                    edit.apply();
                } else if (widgetType == 1) {
                    edit = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget." + storedItemId  + "." + widgetType, Context.MODE_PRIVATE).edit();
                    edit.clear();
                    edit.apply();
                }
            }
        }
    }

    /**
     * Called when the last instance is removed; it only calls log, which does nothing.
     */
    @Override
    public void onDisabled(Context context) {
        log("Widget disabled");
    }


    /**
     * Called when the first instance is placed; it only calls log, which does nothing.
     */
    @Override
    public void onEnabled(Context context) {
        log("Widget enabled");
    }

    /**
     * Runs on the system's periodic updates and also on the broadcast sent by
     * saveAndBroadcastUpdate, which carries a single id.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    // Logging is disabled
    private static void log(String message) {
    }
}
