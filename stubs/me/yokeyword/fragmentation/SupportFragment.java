// Stand-in for Fragmentation's SupportFragment (me.yokeyword.fragmentation), which no registry
// here serves: the hosting activity as _mActivity, start() of a fragment on top in the same
// container, and pop().
package me.yokeyword.fragmentation;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class SupportFragment extends Fragment {

    protected FragmentActivity _mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = (FragmentActivity) context;
    }

    public void start(SupportFragment toFragment) {
        View view = getView();
        int containerId = ((View) view.getParent()).getId();
        String tag = toFragment.getClass().getName();
        // Plays no transition animation, unlike Fragmentation's start.
        requireFragmentManager().beginTransaction()
                .add(containerId, toFragment, tag)
                .hide(this)
                .addToBackStack(tag)
                .commit();
    }

    public void pop() {
        requireFragmentManager().popBackStack();
    }
}
