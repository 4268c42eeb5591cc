package com.selleza.services;

import com.selleza.storage.entities.User;

import dev.morphia.Datastore;
import dev.morphia.query.experimental.filters.Filters;

import org.apache.shiro.SecurityUtils;

public interface UserService {

    /**
     * The user whose id is the principal of the current Shiro subject, or null when no one is
     * signed in.
     */
    static User getCurrentUser(Datastore datastore) {
        Object userId = SecurityUtils.getSubject().getPrincipal();
        if (userId == null) {
            return null;
        }
        return datastore.find(User.class).filter(Filters.eq("id", userId)).first();
    }
}
