package com.mfluent.common.im;

/**
 * Stand-in for the message-store interface of an outside library that can't be had here.
 * MessageStore implements it, and nothing in this program calls through it, so it has no
 * members.
 */
public interface MessageDAO {
}
