// Stand-in for com.chauthai.swipereveallayout.ViewBinderHelper (swipe-reveal-layout, not served on
// Maven Central). This is a stand-in written for this project: only the members the app calls.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the open or closed state of SwipeRevealLayout rows by item id, so a recycled row view
 * shows the state of the item it is bound to, not that of the item it showed before.
 */
public class ViewBinderHelper {

    private final Map<String, Boolean> openStates = new HashMap<>();

    public void bind(SwipeRevealLayout layout, final String id) {
        layout.stateListener = null;
        Boolean open = openStates.get(id);
        layout.setOpen(open != null && open, false);
        layout.stateListener = new SwipeRevealLayout.StateListener() {
            @Override
            public void onStateChanged(boolean open) {
                openStates.put(id, open);
            }
        };
    }
}
