/*
 * A permission collection that keeps every permission added, in order, and grants a request when
 * any one of them implies it; an empty collection grants nothing.
 */
package com.fenmetor.shared;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The permissions that the installer and loader grant to every code source.
 */
public class Permissions extends PermissionCollection {

    private final Vector<Permission> permissions = new Vector<>();

    @Override
    public void add(Permission permission) {
        permissions.add(permission);
    }

    @Override
    public boolean implies(Permission permission) {
        // Stops at the first granted permission that implies the request, so duplicates do no
        // harm.
        for (Permission granted : permissions) {
            if (granted.implies(permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Enumeration<Permission> elements() {
        return Collections.enumeration(permissions);
    }
}
