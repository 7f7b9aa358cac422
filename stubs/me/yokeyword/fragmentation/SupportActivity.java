// Stand-in for Fragmentation's SupportActivity (me.yokeyword.fragmentation), which no registry
// here serves: root fragments in a container, lookup by class, and back handling through
// onBackPressedSupport, on top of AndroidX fragments.
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

public class SupportActivity extends AppCompatActivity {

    public void loadRootFragment(int containerId, SupportFragment toFragment) {
        loadRootFragment(containerId, toFragment, true, false);
    }

    /**
     * allowAnimation is ignored here; Fragmentation uses it for the root's enter animation.
     */
    public void loadRootFragment(int containerId, SupportFragment toFragment, boolean addToBackStack, boolean allowAnimation) {
        String tag = toFragment.getClass().getName();
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .add(containerId, toFragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    @SuppressWarnings("unchecked")
    public <T extends SupportFragment> T findFragment(Class<T> fragmentClass) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClass.getName());
        return (T) fragment;
    }

    /** Pops the top fragment while more than the root is stacked, else leaves the activity. */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressedSupport();
    }
}
