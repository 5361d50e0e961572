// Stand-in for the support library's FragmentActivity: an android.app.Activity whose fragment manager is wrapped.
package screens;

import android.app.Activity;

public class HostActivity extends Activity {

    public ScreenManager getSupportFragmentManager() {
        return new ScreenManager(getFragmentManager());
    }
}
