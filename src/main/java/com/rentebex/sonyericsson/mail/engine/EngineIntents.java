package com.rentebex.sonyericsson.mail.engine;

import com.rentebex.sonyericsson.mail.platform.EasIntents;

/**
 * This class contains the definitions of intent actions used by the engine.
 */
public class EngineIntents extends EasIntents {

    /**
     * Actions handled by the engine.
     */
    public static class Action extends EasIntents.Action {
        /**
         * Request to change the sync method.
         */
        public static final String CHANGE_SYNC_METHOD =
                "com.rentebex.sonyericsson.mail.intent.action.CHANGE_SYNC_METHOD";

        /**
         * Request to (re)schedule a DirectPush.
         */
        public static final String SCHEDULE_DIRECT_PUSH =
                "com.rentebex.sonyericsson.mail.intent.action.SCHEDULE_DIRECT_PUSH";

        /**
         * Request to run pending requests.
         */
        public static final String RUN_PENDING_REQUESTS =
                "com.rentebex.sonyericsson.mail.intent.action.RUN_PENDING_REQUESTS";

        /**
         * Request to trigger a wakeup.
         */
        public static final String TRIGGER_WAKEUP =
                "com.rentebex.sonyericsson.mail.intent.action.TRIGGER_WAKEUP";

        /**
         * Request to resume direct push.
         */
        public static final String RESUME_DIRECT_PUSH =
                "com.rentebex.sonyericsson.mail.intent.action.RESUME_DIRECT_PUSH";

        /**
         * Receivers match action strings exactly, so changing this literal breaks any filter or
         * sender still using the old value.
         */
        public static final String CHANGED_BUILD_IN_CALENDAR =
                "com.rentebex.sonyericsson.mail.intent.action.CHANGED_BUILD_IN_CALENDAR";


        /**
         * Nested under EasIntents.Action, so the inherited action constants are reachable through
         * this class as well.
         */
        public static final String UPGRADE_ACCOUNT =
                "com.rentebex.sonyericsson.mail.intent.action.UPGRADE_ACCOUNT";
    }
}
