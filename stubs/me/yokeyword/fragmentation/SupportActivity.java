// Stand-in for the Fragmentation library's SupportActivity (me.yokeyword.fragmentation), which no
// registry here serves. Only what this project uses: back dispatch to the top SupportFragment.
package me.yokeyword.fragmentation;

import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * An activity whose back key first goes to the topmost shown {@link SupportFragment}.
 */
public class SupportActivity extends AppCompatActivity {

    /**
     * The topmost shown fragment's {@link SupportFragment#onBackPressedSupport()} is asked first.
     * When it does not consume the event, the back event goes on without this callback to the
     * activity's default handling, which finishes the activity.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            SupportFragment top = getTopFragment();
            if (top != null && top.onBackPressedSupport()) {
                return;
            }
            setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(backCallback);
    }

    /**
     * The fragment added last among the SupportFragments of the support fragment manager (its
     * added fragments) that are not hidden and whose view is visible, or null when none is shown.
     */
    private SupportFragment getTopFragment() {
        // Only fragments added straight to the activity are checked; Fragmentation also passes the
        // back event to the top fragment's shown child fragments first.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof SupportFragment && !fragment.isHidden()
                    && fragment.getView() != null && fragment.getView().getVisibility() == View.VISIBLE) {
                return (SupportFragment) fragment;
            }
        }
        return null;
    }
}
