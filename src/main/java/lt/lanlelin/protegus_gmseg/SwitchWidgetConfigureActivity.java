/*
 * Lets the user pick one switch or PGM for a newly placed widget. onCreate registers a local
 * receiver and starts the list service. The service's reply reaches showList, which fills a
 * single-choice list and shows the add button. The button passes the checked item to addWidget,
 * which writes the widget's preferences, redraws the widget and returns RESULT_OK with the widget
 * id.
 */
package lt.lanlelin.protegus_gmseg;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_gmseg.services.IntentServiceGetSwitchList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import settings.AppSettings;

import util.Logger;

/**
 * Opened when a switch widget is placed: lists the user's switches and PGMs, and stores the chosen
 * one where SwitchWidget reads it.
 */
public class SwitchWidgetConfigureActivity extends Activity {
    /**
     * Taken from the launch intent; it is INVALID_APPWIDGET_ID when the host sent none.
     */
    private int appWidgetId;
    /**
     * Parsed list from the last reply. Its order matches the rows of switchList, so a row position
     * indexes it directly.
     */
    private JSONArray items;

    private TextView statusText;
    private ListView switchList;
    private Button addButton;

    /**
     * A parse error in the reply replaces the status with the list failure text instead of
     * crashing.
     */
    private final BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                showList(intent);
            } catch (JSONException e) {
                statusText.setText(AppSettings.getInstance().getTranslation("mobileapp.errors.switchListFailed"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Backing out before adding leaves the widget unplaced.
        setResult(RESULT_CANCELED);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        setContentView(R.layout.switch_widget_configure);
        ((TextView) findViewById(R.id.configure_header)).setText(AppSettings.getInstance().getTranslation("mobileapp.titles.switchWidgetConfigurationHeader"));
        statusText = findViewById(R.id.configure_status);
        statusText.setText(AppSettings.getInstance().getTranslation("mobileapp.statuses.loadingSwitches"));
        switchList = findViewById(R.id.switch_list);
        addButton = findViewById(R.id.add_button);
        addButton.setText(AppSettings.getInstance().getTranslation("mobileapp.buttons.addWidget"));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // showList checks row 0, so a checked position exists whenever the list is
                    // shown. An out-of-range index throws JSONException, which is only logged.
                    addWidget(items.getJSONObject(switchList.getCheckedItemPosition()));
                } catch (JSONException e) {
                    Logger.log(false, "SwitchWidgetConfigure", e.toString());
                }
            }
        });

        // Registered before the service starts so that its reply cannot be missed; onDestroy
        // removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(listReceiver, new IntentFilter("lt.protegus_gmseg.SWITCH_LIST"));
        startService(new Intent(this, IntentServiceGetSwitchList.class));
    }

    @Override
    protected void onDestroy() {
        // Keeps late replies from touching the views of a finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listReceiver);
        super.onDestroy();
    }

    private void showList(Intent intent) throws JSONException {
        // A reply without a list tells whether the user has a session.
        if (!intent.hasExtra("list")) {
            // When the flag is absent, the general list failure text is shown.
            boolean loggedIn = intent.getBooleanExtra("error_not_logged_in", true);
            statusText.setText(AppSettings.getInstance().getTranslation(loggedIn ? "mobileapp.errors.switchListFailed" : "mobileapp.errors.notLoggedIn"));
            return;
        }

        items = new JSONArray(intent.getStringExtra("list"));
        // An empty array stops here, so the add button is never made visible.
        if (items.length() == 0) {
            statusText.setText(AppSettings.getInstance().getTranslation("mobileapp.statuses.noSwitchesFound"));
            return;
        }

        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // Each entry must have a name. A missing name throws JSONException, and the receiver
            // then shows the failure text.
            names.add(items.getJSONObject(i).getString("name"));
        }
        switchList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // Pre-selects the first item so that Add always has a choice.
        switchList.setItemChecked(0, true);
        statusText.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the data that SwitchWidget reads: the item id and type (0 switch, 1 PGM) in the
     * master preferences, the item's name, id, state and icon in its own.
     */
    private void addWidget(JSONObject item) throws JSONException {
        int id = item.getInt("id");
        // Any type other than "pgm" counts as a switch.
        int type = item.getString("type").equals("pgm") ? 1 : 0;
        // The keys carry the widget id: widget 42 stores the item id under w42 and the type under
        // w42_t.
        getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget", MODE_PRIVATE).edit()
                .putInt("w" + appWidgetId, id)
                .putInt("w" + appWidgetId + "_t", type)
                .apply();
        // The .1 suffix keeps a PGM and a switch with the same id apart. For id 5, a switch uses
        // lt.lanlelin.protegus_gmseg.SwitchWidget.5 and a PGM uses
        // lt.lanlelin.protegus_gmseg.SwitchWidget.5.1.
        getSharedPreferences("lt.lanlelin.protegus_gmseg.SwitchWidget." + id + (type == 1 ? ".1" : ""), MODE_PRIVATE).edit()
                .putString("switch_name", item.getString("name"))
                .putInt("pgm_id", id)
                .putBoolean("pgm_state", item.getBoolean("on"))
                .putString("icon_number", item.getString("icon"))
                .apply();

        // apply has already updated the in-memory preferences, so the redraw reads the new values.
        SwitchWidget.updateWidget(this, AppWidgetManager.getInstance(this), appWidgetId);
        // The host keeps the widget only when RESULT_OK carries its id.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }
}
