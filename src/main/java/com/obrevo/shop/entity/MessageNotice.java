package com.obrevo.shop.entity;

/**
 * EventBus message between screens. type selects the action (0 login done, 2 logout, 3 reload
 * orders, 13 close splash, 14 supplier picked, 15 supplier info, 16/17 member list changed);
 * data and commonData carry an optional payload.
 */
public class MessageNotice {

    private int type;
    private Object data;
    private Object commonData;

    public MessageNotice(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getCommonData() {
        return commonData;
    }

    public void setCommonData(Object commonData) {
        this.commonData = commonData;
    }
}
