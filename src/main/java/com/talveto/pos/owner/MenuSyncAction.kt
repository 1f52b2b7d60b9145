/*
 * Possible outcomes when sync compares the tablet, owner and acknowledged menus.
 */
package com.talveto.pos.owner

enum class MenuSyncAction { ACKNOWLEDGE, RECEIVE, PUBLISH, CONFLICT }
