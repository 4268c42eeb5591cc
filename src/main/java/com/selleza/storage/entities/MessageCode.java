/*
 * Codes naming what a log entry reports, one per kind of event.
 */
package com.selleza.storage.entities;

public enum MessageCode {
    SENDING_EMAIL_FAILED,
    LOG_ENTRIES_DELETED,
    SSH_DEVICE_ERROR_OCCURRED
}
