/*
 * Hosts the portal fragment under the tag main, reusing it after recreation, and forwards results,
 * back presses and default-page loading to it. When started with EXIT set to true, it finishes at
 * once without creating the fragment.
 */
package lt.lanlelin.protegus_gmseg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import lt.lanlelin.protegus_gmseg.fragments.MainActivityFragment;

/**
 * The launcher activity: hosts the portal fragment, and ends when started with the EXIT extra.
 */
public class MainActivity extends FragmentActivity {
    private MainActivityFragment fragment;
    private boolean loadDefaultUrl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        // Reuses the fragment the system restored, so a recreation does not add a second copy.
        fragment = (MainActivityFragment) getSupportFragmentManager().findFragmentByTag("main");
        if (fragment == null) {
            fragment = new MainActivityFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "main").commit();
        }
        // The fragment's WebView exists only once the activity has started, and a recreated one
        // starts empty.
        loadDefaultUrl = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared first so the page loads once per onCreate, not on every return to
        // the foreground.
        if (loadDefaultUrl) {
            loadDefaultUrl = false;
            fragment.loadDefaultUrl();
        }
    }

    /**
     * The sign-in that PageController starts for request 100 answers here; the fragment handles it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        fragment.handleBackButton(true);
    }

    public void showMessage(String message, int gravity) {
        // Shows a short toast placed by the given gravity, with no offset.
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
