/*
 * In VortexActivity's tests this is true only between resume and pause.
 */
package com.solvaro.notifications;

/**
 * Implemented by the game's activity so that no notification is posted while it is in the foreground.
 */
public interface ILocalNotificationActivity {
    boolean isForeground();
}
