/*
 * Keeps a name stack of the fragments shown in one container, top at index 0, and updates the
 * FragmentManager to match. addFragment builds a fragment by reflection, hides the current top and
 * adds the new one tagged with its class name. removeFragment removes the top and shows the one
 * beneath it. setManager and setContainer must be called before either, and clear drops both but
 * keeps the stack.
 */
package com.netease.ntunisdk.piclib.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.reflect.Method;
import java.util.LinkedList;

public class FragmentControl {

    private static final String TAG = "FragmentControl";
    private LinkedList<String> stack = new LinkedList<> ();

    private int container;
    private FragmentManager manager;

    public void setManager(FragmentManager manager) {
        this.manager = manager;
    }

    public void setStack(LinkedList<String> stack) {
        this.stack = stack ;
    }

    public void setContainer(int container) {
        this.container = container;
    }

    public int getSize () {
        return stack . size ();
    }

    public boolean addFragment(String cls) {
        try {
            // Calls a static no-argument newInstance declared on the named class itself; a missing
            // class or method ends in the catch and returns false.
            Method m = Class.forName(cls) . getDeclaredMethod ("newInstance");
            Fragment next = (Fragment) m.invoke(null);
            if (next == null) {
                return false;
            }
            next . setRetainInstance (false);
            FragmentTransaction transaction = manager.beginTransaction();

            if (stack . size () > 0) {
                Fragment current = manager . findFragmentByTag(stack . get (0));
                // Returns before the push, so the stack is unchanged when the top fragment cannot
                // be found.
                if (current == null) {
                    return false;
                }
                transaction .hide(current);
            }

            stack . add (0, cls);

            transaction.add(container, next, cls);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
            return true;
        } catch (Exception e){
            e.printStackTrace();
            UniSdkUtils.d(TAG, "addFragment e: " + e . getMessage ());
            return false;
        }
    }

    /**
     * Returns {removed, new top}, where new top is null once the stack is empty, or returns null
     * if the stack was empty or a fragment is not found. The name is popped before the lookups, so
     * it stays off the stack even when null is returned.
     */
    public String[] removeFragment() {
        String[] prevNextFragment = new String[2];
        if (stack . size () < 1) {
            return null;
        }
        prevNextFragment[0] = stack . remove (0);

        Fragment current = manager.findFragmentByTag(prevNextFragment[0]);
        if (current == null) {
            return null;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(current);

        if (stack . size () > 0) {
            prevNextFragment[1] = stack . get (0);
            Fragment showFrag = manager . findFragmentByTag (prevNextFragment [1]);
            if (showFrag == null) {
                return null;
            }
            transaction.show(showFrag);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        } else {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        transaction.commit();
        return prevNextFragment;
    }

    public void clear () {
        manager = null;
        container = 0;
    }
}
