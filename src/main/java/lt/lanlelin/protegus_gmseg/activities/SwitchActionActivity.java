/*
 * Toggles the switch or PGM behind a tapped widget. onCreate starts the status service for the
 * item, tagged with the widget id. The matching broadcast either ends with an error toast or sends
 * setSwitchStatus with the inverted state, and a successful reply redraws the item's widgets.
 * Every path finishes the activity, and the toast uses the application context so it outlives the
 * activity.
 */
package lt.lanlelin.protegus_gmseg.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import app.api.SecurityApiClient;

import lt.lanlelin.protegus_gmseg.SwitchWidget;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.SetSwitchStatusResult;
import lt.lanlelin.protegus_gmseg.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus_gmseg.services.IntentServiceGetSwitchStatus;

import retrofit2.Callback;
import retrofit2.Response;

import settings.AppSettings;

/**
 * Opened by a widget tap: asks for the item's state, sets the opposite one and redraws every
 * widget of that item. It has no screen and ends itself in every case.
 */
public class SwitchActionActivity extends Activity {
    /**
     * Defaults to 0 when the launch intent has none; replies are matched against it.
     */
    private int widgetId;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast action is shared, so replies meant for other widgets are ignored.
            if (intent.getIntExtra("widget_id", 0) != widgetId) {
                return;
            }
            // Only the first matching reply is handled.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

            // Checked in order: connection error, request error, then server error. Only a reply
            // with none of them goes on to the toggle.
            if (intent.hasExtra("connection_error")) {
                showError(AppSettings.getInstance().getTranslation("mobileapp.errors.connectionErrorTryAgain"));
            } else if (intent.hasExtra("request_error")) {
                showError(AppSettings.getInstance().getTranslation("mobileapp.errors.requestError"));
            } else if (intent.hasExtra("error")) {
                showError(intent.getStringExtra("error"));
            } else {
                // The new state is the opposite of the reported one, so is_on true leads to
                // sending 0.
                setStatus(intent.getIntExtra("system_id", 0), intent.getIntExtra("pgm_id", 0),
                        !intent.getBooleanExtra("is_on", false), intent.getStringExtra("icon_number"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        widgetId = i.getIntExtra("widget_id", 0);
        boolean isPgm = i.getIntExtra("widget_type", 0) == 1;

        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("lt.protegus_gmseg.BROADCAST"));
        Intent statusIntent = new Intent(this, isPgm ? IntentServiceGetPgmStatus.class : IntentServiceGetSwitchStatus.class);
        statusIntent.putExtra("widget_id", widgetId);
        // Identifies the shortcut by item, type and widget: item 12 on widget 7 as a PGM gives
        // 12|pgm|7.
        statusIntent.putExtra("shortcut_id", i.getIntExtra("item_id", 0) + (isPgm ? "|pgm|" : "|switch|") + widgetId);
        startService(statusIntent);
    }

    private void setStatus(int systemId, final int pgmId, final boolean on, final String icon) {
        SecurityApiClient.getApi().setSwitchStatus(String.valueOf(systemId), pgmId, on ? 1 : 0).enqueue(new Callback<SetSwitchStatusResult>() {
            @Override
            public void onResponse(Response<SetSwitchStatusResult> response) {
                // An HTTP failure and a server-side refusal show different texts; only success
                // leads to a redraw.
                if (!response.isSuccess()) {
                    showError(AppSettings.getInstance().getTranslation("mobileapp.errors.requestError"));
                } else if (!response.body().isSuccess()) {
                    showError(response.body().getError());
                } else {
                    // Redraws every widget of this item with the state just sent, not only the
                    // tapped one.
                    SwitchWidget.updateWidgetsForSwitch(getApplicationContext(), pgmId, on, Integer.parseInt(icon));
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                showError(AppSettings.getInstance().getTranslation("mobileapp.errors.connectionErrorTryAgain"));
            }
        });
    }

    private void showError(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }
}
