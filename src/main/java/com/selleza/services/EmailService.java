/*
 * Contract for queuing one email, with its subject and body, to a list of recipients.
 */
package com.selleza.services;

import java.util.List;

public interface EmailService {
    void enqueueEmailMessage(List<String> toAddresses, String subject, String body);
}
