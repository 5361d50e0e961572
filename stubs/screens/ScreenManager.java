// Stand-in for the support library's FragmentManager: hands on to android.app.FragmentManager.
package screens;

import android.app.Fragment;
import android.app.FragmentManager;

public class ScreenManager {
    private final FragmentManager manager;

    public ScreenManager(FragmentManager manager) {
        this.manager = manager;
    }

    public ScreenTransaction beginTransaction() {
        return new ScreenTransaction(manager.beginTransaction());
    }

    public BaseFragment findFragmentByTag(String tag) {
        Fragment f = manager.findFragmentByTag(tag);
        return f instanceof BaseFragment ? (BaseFragment) f : null;
    }
}
