package com.valbevan.fusionreactor.plugin.security;

/**
 * Permission level of a UI user, highest first; toString is the name of the role's account.
 */
public enum Role {
    Administrator("Administrator"), InstanceAdministrator("Manager"), Observer("Observer");

    private final String friendlyName;

    private Role(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * @return true if this role is the required one or above it
     */
    public boolean isSufficientToAccess(Role required) {
        return ordinal() <= required.ordinal();
    }

    @Override
    public String toString() {
        return friendlyName;
    }
}
