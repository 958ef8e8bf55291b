// Stand-in for FragNav's com.ncapdevi.fragnav.FragNavController (com.ncapdevi:frag-nav is not served).
// A stand-in: only the members the app calls, written from its callers. One fragment stack per tab in one
// container; the top fragment of the current tab is attached, all others are detached.
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class FragNavController {
    private static final String KEY_TAB = "fragnav_current_tab";
    private static final String KEY_STACK = "fragnav_stack_";

    public enum TransactionType { PUSH, POP }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    public static class Builder {
        private final Bundle savedInstanceState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private List<Fragment> rootFragments = new ArrayList<>();
        private TransactionListener transactionListener;

        Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        public Builder transactionListener(TransactionListener listener) {
            transactionListener = listener;
            return this;
        }

        public Builder rootFragments(List<Fragment> fragments) {
            rootFragments = fragments;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }

    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final List<Fragment> rootFragments;
    private final TransactionListener transactionListener;
    private final List<List<Fragment>> stacks = new ArrayList<>();
    private int currentTab;

    private FragNavController(Builder builder) {
        fragmentManager = builder.fragmentManager;
        containerId = builder.containerId;
        rootFragments = builder.rootFragments;
        transactionListener = builder.transactionListener;
        Bundle saved = builder.savedInstanceState;
        for (int i = 0; i < rootFragments.size(); i++) {
            List<Fragment> stack = new ArrayList<>();
            // After a restart the fragment manager has brought back the fragments: pick them up by tag.
            ArrayList<String> tags = saved != null ? saved.getStringArrayList(KEY_STACK + i) : null;
            if (tags != null)
                for (String tag : tags) {
                    Fragment f = fragmentManager.findFragmentByTag(tag);
                    if (f != null)
                        stack.add(f);
                }
            stacks.add(stack);
        }
        currentTab = saved != null ? saved.getInt(KEY_TAB, 0) : 0;
        if (!rootFragments.isEmpty() && stacks.get(currentTab).isEmpty()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            addTop(ft, currentTab, rootFragments.get(currentTab));
            ft.commitNow();
        }
    }

    private void addTop(FragmentTransaction ft, int tab, Fragment fragment) {
        List<Fragment> stack = stacks.get(tab);
        ft.add(containerId, fragment, "fragnav_" + tab + "_" + stack.size());
        stack.add(fragment);
    }

    public Fragment getCurrentFrag() {
        if (stacks.isEmpty())
            return null;
        List<Fragment> stack = stacks.get(currentTab);
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public void switchTab(int index) {
        if (index < 0 || index >= stacks.size())
            throw new IndexOutOfBoundsException("Tab index " + index + " with " + stacks.size() + " tabs");
        if (index == currentTab && getCurrentFrag() != null)
            return;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment current = getCurrentFrag();
        if (current != null)
            ft.detach(current);
        currentTab = index;
        Fragment next = getCurrentFrag();
        if (next != null)
            ft.attach(next);
        else
            addTop(ft, index, next = rootFragments.get(index));
        ft.commitNow();
        if (transactionListener != null)
            transactionListener.onTabTransaction(next, index);
    }

    public void pushFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment current = getCurrentFrag();
        if (current != null)
            ft.detach(current);
        addTop(ft, currentTab, fragment);
        ft.commitNow();
        if (transactionListener != null)
            transactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
    }

    /** Removes the top fragment of the current tab and shows the one below; the root stays. */
    public void popFragment() {
        List<Fragment> stack = stacks.get(currentTab);
        // A stack holding only its root returns here without a change, unlike FragNav, which
        // throws an UnsupportedOperationException when asked to pop the root fragment.
        if (stack.size() < 2)
            return;
        Fragment top = stack.remove(stack.size() - 1);
        Fragment next = stack.get(stack.size() - 1);
        fragmentManager.beginTransaction().remove(top).attach(next).commitNow();
        if (transactionListener != null)
            transactionListener.onFragmentTransaction(next, TransactionType.POP);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_TAB, currentTab);
        for (int i = 0; i < stacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (Fragment f : stacks.get(i))
                tags.add(f.getTag());
            outState.putStringArrayList(KEY_STACK + i, tags);
        }
    }
}
