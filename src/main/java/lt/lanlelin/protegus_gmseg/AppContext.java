/*
 * Keeps the running application object in a static field so that code without a Context can reach
 * it, along with session flags held only in memory.
 */
package lt.lanlelin.protegus_gmseg;

import android.app.Application;

/**
 * The application: reachable from anywhere through getInstance, and holds the session state of
 * this run.
 */
public class AppContext extends Application {
    /**
     * Set in onCreate, and null until the Application has been created.
     */
    private static AppContext instance;

    /**
     * These are plain fields, so every flag starts false again in each new process.
     */
    private boolean loggedIn = false;
    private boolean deviceIdSent = false;
    private boolean ready = false;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isDeviceIdSent() {
        return deviceIdSent;
    }

    public void setDeviceIdSent(boolean deviceIdSent) {
        this.deviceIdSent = deviceIdSent;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
