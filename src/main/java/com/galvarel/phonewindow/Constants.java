/*
 * Groups the intent action names and the foreground notification id as constants in nested
 * interfaces. Fields in an interface are implicitly public, static and final, so none of these
 * values can be reassigned at runtime.
 */
package com.galvarel.phonewindow;

public class Constants {

    public interface ACTION {
        /**
         * Each action name joins the package name and a per-action suffix. Because both parts are
         * literals, the compiler folds them into a single constant string.
         */
        public static String MAIN_ACTION = "com.galvarel.phonewindow" +
                ".FloatingViewService.action.main";
        public static String PREV_ACTION = "com.galvarel.phonewindow" +
                ".FloatingViewService.action.prev";
        public static String PLAY_ACTION = "com.galvarel.phonewindow" +
                ".FloatingViewService.action.play";
        public static String NEXT_ACTION = "com.galvarel.phonewindow" +
                ".FloatingViewService.action.next";
        public static String INIT_ACTION = "com.galvarel.phonewindow" +
                ".FloatingViewService.action.init";
        public static String STARTFOREGROUND_ACTION = "com.galvarel.phonewindow" +
                ".FloatingViewService.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.galvarel.phonewindow" +
                ".FloatingViewService.action.stopforeground";
    }

    public interface NOTIFICATION_ID {
        /**
         * If this id is passed to Android's startForeground, it must not be zero; 101 meets that
         * rule.
         */
        public static int FOREGROUND_SERVICE = 101;
    }
}
