/*
 * Holds a title and a message for a settings failure; both are set once and afterwards only read.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    private final String title;
    private final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
