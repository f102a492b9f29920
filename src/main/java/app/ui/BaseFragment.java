package app.ui;

import android.app.Activity;
import android.app.Fragment;

import app.core.AppManager;
import app.core.LaunchType;
import base.ActivityBase;

/**
 * Base of the framework fragments that screens host (note list, note page, editor). It holds the
 * AppManager, the launch type of the host activity and whether the fragment is resumed, and asks
 * the host whether it is locked or may open a dialog.
 */
@SuppressWarnings("deprecation")
public abstract class BaseFragment extends Fragment {

    protected AppManager appManager;
    protected LaunchType launchType;
    protected boolean resumed = false;
    private volatile boolean listLoading = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initFields(activity);
    }

    private void initFields(Activity activity) {
        appManager = AppManager.getInstance();
        launchType = LaunchType.getLaunchType(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Makes sure the fields set in onAttach are there before views are built.
     */
    protected void ensureInitialized() {
        if (launchType == null && getActivity() != null) {
            initFields(getActivity());
        }
    }

    public BaseToolbarActivity getBaseActivity() {
        return (BaseToolbarActivity) getActivity();
    }

    /**
     * The loader's background thread reports here, so it only sets a flag.
     */
    public void setListLoading(boolean loading) {
        listLoading = loading;
    }

    /**
     * True while the host activity waits for the login screen.
     */
    protected boolean isSuspended() {
        Activity activity = getActivity();
        return activity instanceof ActivityBase && ((ActivityBase) activity).isLocked();
    }

    /**
     * True while the list is loading or the host is locked: menu items and clicks are ignored.
     */
    protected boolean isBusy() {
        return listLoading || isSuspended();
    }

    /**
     * True when the fragment is added, the host is not locked and no dialog is open on it.
     */
    protected boolean canShowDialog() {
        Activity activity = getActivity();
        return isAdded() && !isSuspended()
                && (!(activity instanceof ActivityBase) || ((ActivityBase) activity).isActionAllowed());
    }
}
