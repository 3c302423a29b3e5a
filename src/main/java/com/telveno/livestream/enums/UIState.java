/*
 * Names the UI states of the streaming flow, each with a readable description. Descriptions
 * repeat: DELETING_BROADCAST reads like CLOSING_BROADCAST, and EXTERNAL_ACTIVITY_STARTED like
 * BROADCASTING. So a description cannot identify a state.
 */
package com.telveno.livestream.enums;

public enum  UIState {
    NONE("Initial"),
    SELECT_DEST("Select destination"),
    CREATING_BROADCAST("Creating broadcast"),
    READY_TO_BROADCAST("Ready to broadcast"),
    CHANGING_STREAM("Changing stream"),
    GOING_LIVE("Going live"),
    BROADCASTING("Broadcasting"),
    CLOSING_BROADCAST("Closing broadcast"),
    DELETING_BROADCAST("Closing broadcast"),
    LOGOUT("Logout"),
    EXTERNAL_ACTIVITY_STARTED("Broadcasting"),
    DIALOG_SHOWN("Dialog shown");

    public final String description;

    UIState(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
