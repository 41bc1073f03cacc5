package com.ixdador.gui;

/**
 * GUI types used by this plugin. Each type maps to a distinct inventory layout.
 */
public enum GuiType {
    /**
     * Passed to GuiHolder to tell which layout an open inventory belongs to.
     */
    MAIN,
    INCOMING_REQUESTS,
    GUARANTEES,
    ALL_GUARANTEES
}
