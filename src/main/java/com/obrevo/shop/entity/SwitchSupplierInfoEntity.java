/*
 * Read-only bean for the supplier-switch reply, apart from two client-side markers. The data holds
 * the user's suppliers, the member rows of the current supplier and the permission ids. The picker
 * state is the selectedSupplierBean reference plus each supplier's selected flag. The two setters
 * are separate, so callers keep them in step.
 */
package com.obrevo.shop.entity;

import java.util.List;

/**
 * Reply of /app/team/switchToSupplier: the user's suppliers, the members (roles) of the current
 * one and the user's permissions there. code 0 success, 50001 session expired, 60016 supplier
 * missing, 60021 not a member.
 */
public class SwitchSupplierInfoEntity {

    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Null, not empty, when the reply omits the key; the same holds for the other two lists.
         */
        private List<SuppliersBean> suppliers;
        /** Set on the client to the supplier shown as selected. */
        private SuppliersBean selectedSupplierBean;
        private List<UserSupplierRolesBean> userSupplierRoles;
        private List<PermissionsBean> permissions;

        public List<SuppliersBean> getSuppliers() {
            return suppliers;
        }

        public SuppliersBean getSelectedSupplierBean() {
            return selectedSupplierBean;
        }

        /**
         * Only stores the reference. It neither sets selected on this bean nor clears it on the
         * others, so the check marks are updated separately.
         */
        public void setSelectedSupplierBean(SuppliersBean selectedSupplierBean) {
            this.selectedSupplierBean = selectedSupplierBean;
        }

        public List<UserSupplierRolesBean> getUserSupplierRoles() {
            return userSupplierRoles;
        }

        public List<PermissionsBean> getPermissions() {
            return permissions;
        }

        public static class SuppliersBean {
            private String id;
            private String name;
            /** Client-side check mark in the company picker. */
            private boolean selected;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public boolean isSelected() {
                return selected;
            }

            /**
             * Changes this bean only. Other suppliers keep their flags, so making one supplier
             * selected means clearing the rest by hand.
             */
            public void setSelected(boolean selected) {
                this.selected = selected;
            }
        }

        public static class UserSupplierRolesBean {
            private String id;
            private String userId;
            private String supplierId;
            private String phone;
            private String post;
            /** 1 when this row is the logged-in user. */
            private int isMe;
            /** 1 when this member is the supplier's admin. */
            private int isAdmin;

            public String getId() {
                return id;
            }

            public String getUserId() {
                return userId;
            }

            public String getSupplierId() {
                return supplierId;
            }

            public String getPhone() {
                return phone;
            }

            public String getPost() {
                return post;
            }

            /**
             * A plain int flag compared with 1. A row built without the key keeps the default 0
             * and reads as not the current user.
             */
            public int getIsMe() {
                return isMe;
            }

            /**
             * Same convention as isMe: any value other than 1, including the default 0, means not
             * admin.
             */
            public int getIsAdmin() {
                return isAdmin;
            }
        }

        /**
         * Carries only the id, so permission checks can only match on this string.
         */
        public static class PermissionsBean {
            private String id;

            public String getId() {
                return id;
            }
        }
    }
}
