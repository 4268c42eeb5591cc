/*
 * Immutable Lombok value pairing one device command with the parser that writes its output into a
 * status builder.
 */
package com.selleza.services.strategies;

import com.selleza.storage.entities.Status;

import java.util.function.BiConsumer;

import lombok.Value;

@Value
public class StatusCommandAndParser {
    String command;
    BiConsumer<Status.StatusBuilder, String> parser;
}
