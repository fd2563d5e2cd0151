/*
 * Lazily created singleton holding the permissions that were set last; getPermissions returns null
 * until setPermissions is called.
 */
package com.kr4.ticketsauce.store;

import com.kr4.ticketsauce.model.user.UserEventPermission;

/**
 * Holds the signed-in user's permissions for the selected event.
 */
public class TSAUserStore {

    /**
     * AppTest resets this field to null by reflection, which relies on the field name.
     */
    private static TSAUserStore instance;

    private UserEventPermission permissions;

    public static TSAUserStore getInstance() {
        if (instance == null) {
            instance = new TSAUserStore();
        }

        return instance;
    }

    public UserEventPermission getPermissions() {
        return permissions;
    }

    public void setPermissions(UserEventPermission permissions) {
        this.permissions = permissions;
    }
}
