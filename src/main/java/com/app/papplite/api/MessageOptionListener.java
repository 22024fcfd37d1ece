/*
 * Defines the callbacks for options picked on a chat message, each given the message's list
 * position.
 */
package com.app.papplite.api;

public interface MessageOptionListener {

    /**
     * Called with the position of the message whose priority option was picked.
     */
    void onPriorityToggled(int position);

    /**
     * Called when the reply option is picked for the message at this position.
     */
    void onReplySelected(int position);
}
