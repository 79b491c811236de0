// Stand-in for the host program: its product licence, under which no licensed feature is enabled (the real host can't be had).
package se.pelrabex.host;

import se.pelrabex.extensions.auth.ProductTicket;

/** Answers that a feature is not enabled; nothing turns one on. */
public final class HostProductTicket implements ProductTicket {

    @Override
    public boolean isIdAndPermissionsEnabled() {
        return false;
    }

    @Override
    public boolean isMaintenanceRolesEnabled() {
        return false;
    }
}
