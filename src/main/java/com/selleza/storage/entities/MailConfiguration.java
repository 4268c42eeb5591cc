/*
 * Embedded outgoing mail settings: a switch that turns sending off, the mail server's host and
 * port, and the sender address.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Embedded(useDiscriminator = false)
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class MailConfiguration {
    private boolean sendingEmailsDisabled;
    private String host;
    private int port;
    private String fromAddress;
}
