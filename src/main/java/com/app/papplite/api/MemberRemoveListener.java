/*
 * Defines a single callback that reports a confirmed member removal by its list position.
 */
package com.app.papplite.api;

public interface MemberRemoveListener {

    /**
     * Called with the position of the member whose removal was confirmed.
     */
    void onMemberRemoved(int position);
}
