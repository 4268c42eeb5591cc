/*
 * Sends email asynchronously. enqueueEmailMessage hands a task to a single daemon worker, which
 * sends one message per address in list order. Host, port and sender come from the latest system
 * settings at send time. Send failures are logged and stored as log entries rather than thrown
 * back to the caller.
 */
package com.selleza.services;

import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MailConfiguration;
import com.selleza.storage.entities.MessageCode;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One worker sends the queued messages over SMTP, as the latest system settings say. LogService
 * comes through a Provider, since it mails through this service.
 */
@Singleton
public class EmailServiceImpl implements EmailService {
    private static final Logger logger = LoggerFactory.getLogger(EmailServiceImpl.class);

    private final SystemSettingsService systemSettingsService;
    private final Provider<LogService> logService;
    /**
     * A single thread sends messages one at a time in enqueue order. As a daemon it does not keep
     * the JVM alive, so mail still queued at exit is not sent.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("email-sender").setDaemon(true).build());

    @Inject
    public EmailServiceImpl(SystemSettingsService systemSettingsService, Provider<LogService> logService) {
        this.systemSettingsService = systemSettingsService;
        this.logService = logService;
    }

    @Override
    public void enqueueEmailMessage(List<String> toAddresses, String subject, String body) {
        // The lambda captures the list itself and the worker iterates it later. Each recipient is
        // sent separately, so one failure does not stop the rest.
        sender.execute(() -> toAddresses.forEach(to -> send(to, subject, body)));
    }

    private void send(String to, String subject, String body) {
        try {
            // Settings are fetched for each recipient, so a change takes effect mid-batch. A
            // missing mail configuration ends in an exception that the catch below handles.
            MailConfiguration mail = systemSettingsService.getLatest().getMailConfiguration();
            Properties properties = new Properties();
            properties.put("mail.smtp.host", mail.getHost());
            // The port goes in as a String because session properties are read with getProperty,
            // which ignores non-String values.
            properties.put("mail.smtp.port", String.valueOf(mail.getPort()));
            // A new Session per message carries only host and port.
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(mail.getFromAddress()));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
            // UTF-8 is given for subject and body so that non-ASCII text is encoded.
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            Transport.send(message);
        } catch (Exception e) {
            logger.warn("Sending an email to {} failed.", to, e);
            // LogService is resolved only here, through the Provider, so the two services can
            // depend on each other at construction.
            logService.get().addLogEntry(MessageCode.SENDING_EMAIL_FAILED, LogEntry.Severity.ERROR, Map.of("error", e.toString()));
        }
    }
}
