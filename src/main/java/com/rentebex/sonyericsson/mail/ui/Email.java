package com.rentebex.sonyericsson.mail.ui;

/**
 * Names shared by the screens.
 */
public final class Email {

    /**
     * The calendar views, as simple class names in ui.calendar, by slot: [0] is the default
     * start view and [2] the default detailed view. The agenda list is the only calendar view.
     */
    public static final String[] ACTIVITY_NAMES = {
            "AgendaActivity", "AgendaActivity", "AgendaActivity"
    };

    private Email() {
    }
}
