package com.selleza.services;

import com.google.common.util.concurrent.Service;

/**
 * The scheduled beat that decides which device work is due.
 */
public interface BeatService extends Service {
}
