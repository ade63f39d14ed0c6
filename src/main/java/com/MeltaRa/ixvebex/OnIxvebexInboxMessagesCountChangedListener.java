/*
 * Callback contract for receiving the total number of Ixvebex inbox messages.
 */
package com.MeltaRa.ixvebex;

public interface OnIxvebexInboxMessagesCountChangedListener {
    public void inboxMessageCountChanged(int newMessageTotal);
}
