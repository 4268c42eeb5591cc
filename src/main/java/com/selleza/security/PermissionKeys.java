/*
 * Declares the permission keys as string constants. Each value is a resource name and an action
 * joined by a colon. The constant name joins the same two parts with a double underscore.
 * Interface fields are implicitly public, static and final, so callers use them as
 * PermissionKeys.NAME without an instance.
 */
package com.selleza.security;

/**
 * Other code receives the string values, not the constant names: renaming a constant keeps its
 * value, while editing a value produces a different key.
 */
public interface PermissionKeys {

    String CONFIGS__READ = "configs:read";

    String CONFIGS__SEARCH = "configs:search";

    String CONFIGS__CREATE = "configs:create";


    /**
     * Device keys cover read, create, update and delete, while device status below uses check as
     * its second action in place of create.
     */
    String DEVICES__READ = "devices:read";

    String DEVICES__CREATE = "devices:create";

    String DEVICES__UPDATE = "devices:update";

    String DEVICES__DELETE = "devices:delete";


    String DEVICE_STATUS__READ = "device_status:read";

    String DEVICE_STATUS__CHECK = "device_status:check";


    String ROLES__READ = "roles:read";

    String ROLES__CREATE = "roles:create";


    String ROLES__UPDATE = "roles:update";

    String ROLES__DELETE = "roles:delete";

    String SETTINGS__READ = "settings:read";

    String SETTINGS__CREATE = "settings:create";


    String USERS__READ = "users:read";

    String USERS__CREATE = "users:create";

    String USERS__UPDATE = "users:update";

    String USERS__DELETE = "users:delete";


    /**
     * Password changes have two keys, one for any user's password and one named for the caller's
     * own. The self key after them covers other profile fields.
     */
    String USERS__UPDATE_PASSWORDS = "users:update_passwords";

    String USERS__UPDATE_PASSWORD_SELF = "users:update_password_self";

    String USERS__UPDATE_SELF = "users:update_self";

    String USERS__CREATE_TOKEN = "users:create_token";

    String USERS__WHOAMI = "users:whoami";

    String DEVICE_UPDATES__READ = "device_updates:read";
    String DEVICE_UPDATES__CREATE = "device_updates:create";
    String DEVICE_UPDATE_CHECKS__READ = "device_update_checks:read";

    String DEVICE_UPDATE_CHECKS__CREATE = "device_update_checks:create";

    String NOTES__READ = "notes:read";

    String NOTES__CREATE = "notes:create";
    String NOTES__DELETE= "notes:delete";

    String CONTACTS__READ = "contacts:read";

    String CONTACTS__CREATE = "contacts:create";
    String CONTACTS__DELETE= "contacts:delete";
    String CONTACTS__UPDATE = "contacts:update";
    String RRD__READ = "rrd:read";
    String RRD__CREATE = "rrd:create";
    String RRD__DELETE = "rrd:delete";

    String LOGS__READ = "logs:read";
    String LOGS__DELETE = "logs:delete";

    String PERMISSIONS__READ = "permissions:read";
    String PERMISSIONS__CREATE = "permissions:create";

    String SYSTEM_SETTINGS__READ = "system_settings:read";
    String SYSTEM_SETTINGS__CREATE = "system_settings:create";

    String SCHEDULED_ACTIONS__READ = "scheduled_actions:read";
    String SCHEDULED_ACTIONS__CREATE = "scheduled_actions:create";
    String SCHEDULED_ACTIONS__DELETE = "scheduled_actions:delete";

    String ALIASES__READ = "aliases:read";
    /**
     * Aliases use a single write action instead of separate create, update and delete keys, while
     * alias collections below define write together with create and delete.
     */
    String ALIASES__WRITE = "aliases:write";

    String ALIAS_UPDATES__READ = "alias_updates:read";

    String ALIAS_COLLECTIONS__READ = "alias_collections:read";
    String ALIAS_COLLECTIONS__WRITE = "alias_collections:write";
    String ALIAS_COLLECTIONS__CREATE = "alias_collections:create";
    String ALIAS_COLLECTIONS__DELETE = "alias_collections:delete";

    String DIRECT_VIEW__READ = "direct_view:read";

    String UITHEME_SETTINGS__CREATE = "uitheme_settings:create";

    String DEVICE_GROUPS__READ = "device_groups:read";
    String DEVICE_GROUPS__CREATE = "device_groups:create";
    String DEVICE_GROUPS__DELETE = "device_groups:delete";
    String DEVICE_GROUPS__UPDATE = "device_groups:update";
    /**
     * Connection agent configuration has only read and update, while its tokens have read, create
     * and delete but no update.
     */
    String CONNECTION_AGENT_CONFIGURATION__READ = "connection_agent_configuration:read";
    String CONNECTION_AGENT_CONFIGURATION__UPDATE = "connection_agent_configuration:update";
    String CONNECTION_AGENT_TOKENS__READ = "connection_agent_tokens:read";
    String CONNECTION_AGENT_TOKENS__CREATE = "connection_agent_tokens:create";
    String CONNECTION_AGENT_TOKENS__DELETE = "connection_agent_tokens:delete";
}
