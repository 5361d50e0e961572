// Stand-in for the support library's Fragment: the app's screens extend it; it hands on to android.app.Fragment.
package screens;

import android.app.Fragment;
import android.content.res.Resources;

public class BaseFragment extends Fragment {

    public BaseFragment() {
    }

    public HostActivity getHostActivity() {
        return (HostActivity) getActivity();
    }

    public Resources getHostResources() {
        return getActivity() != null ? getActivity().getResources() : null;
    }

    public boolean isFragmentDetached() {
        return isDetached() || getActivity() == null;
    }
}
