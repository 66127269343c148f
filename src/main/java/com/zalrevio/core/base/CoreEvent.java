/*
 * Carries an integer code and any arguments over the default EventBus; post builds and publishes
 * one, and firstArg reads the first argument as text.
 */
package com.zalrevio.core.base;

import org.greenrobot.eventbus.EventBus;

public class CoreEvent {

    public int code;
    public Object[] args;

    public static void post(int code, Object... args) {
        CoreEvent event = new CoreEvent();
        event.code = code;
        event.args = args;
        EventBus.getDefault().post(event);
    }

    public String firstArg() {
        if (args != null && args.length > 0) {
            return args[0].toString();
        }
        return "";
    }

}
