// Stand-in for Paper's API: the item types the plug-in uses.
package org.bukkit;

public enum Material {
    ARROW, BARRIER, BOOK, BOOKSHELF, MAP, PAPER, WRITABLE_BOOK
}
