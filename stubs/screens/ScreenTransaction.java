// Stand-in for the support library's FragmentTransaction: hands on to android.app.FragmentTransaction.
package screens;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;

public class ScreenTransaction {
    private final FragmentTransaction transaction;

    public ScreenTransaction(FragmentTransaction transaction) {
        this.transaction = transaction;
        // The support library runs a transaction's operations in order (the old screen leaves before the new one is
        // built); the framework reorders them from targetSdk 26 on, so the new screen would look up the old views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            transaction.setReorderingAllowed(false);
        }
    }

    public ScreenTransaction setCustomAnimations(int enter, int exit) {
        transaction.setCustomAnimations(enter, exit);
        return this;
    }

    public ScreenTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        return this;
    }

    public ScreenTransaction replace(int containerId, Fragment fragment, String tag) {
        transaction.replace(containerId, fragment, tag);
        return this;
    }

    public ScreenTransaction remove(Fragment fragment) {
        transaction.remove(fragment);
        return this;
    }

    public ScreenTransaction attach(Fragment fragment) {
        transaction.attach(fragment);
        return this;
    }

    public ScreenTransaction detach(Fragment fragment) {
        transaction.detach(fragment);
        return this;
    }

    public ScreenTransaction setTransition(int transit) {
        transaction.setTransition(transit);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
