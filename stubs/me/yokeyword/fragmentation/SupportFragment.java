// Stand-in for the Fragmentation library's SupportFragment (me.yokeyword.fragmentation), which no
// registry here serves. Only what this project uses: the back hook called by SupportActivity.
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;

/**
 * A fragment that SupportActivity asks first when the back key is pressed while it is on top.
 */
public class SupportFragment extends Fragment {

    /**
     * Called by {@link SupportActivity} when this fragment is the topmost shown one.
     *
     * @return true when the fragment consumed the back event; false lets the activity handle it
     */
    public boolean onBackPressedSupport() {
        return false;
    }
}
