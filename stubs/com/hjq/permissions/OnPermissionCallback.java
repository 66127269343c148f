/*
 * Stand-in for the XXPermissions library (not served by any registry): only the members this
 * app calls.
 */
package com.hjq.permissions;

import java.util.List;

/** Result of XXPermissions.request(). */
public interface OnPermissionCallback {

    /**
     * @param permissions the permissions granted
     * @param all         true when every requested permission is granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param permissions the permissions refused
     * @param never       true when at least one of them was refused with "don't ask again", so the
     *                    system will not ask any more (only the settings page can grant it)
     */
    void onDenied(List<String> permissions, boolean never);
}
