/*
 * Checks that ping answers pong followed by the time, in a form that ZonedDateTime.parse accepts
 * without throwing.
 */
package com.selleza.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class PingServiceImplTest {

    @Test
    void pingAnswersPongAndTheTime() {
        var answer = new PingServiceImpl().ping();
        assertEquals("pong", answer.get(0));
        ZonedDateTime.parse(answer.get(1));
    }
}
