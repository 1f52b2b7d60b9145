package com.talveto.pos.owner

import com.talveto.pos.domain.model.MenuTransfer

fun menuSyncAction(
    local: MenuTransfer,
    remote: MenuTransfer,
    acknowledged: MenuTransfer?,
): MenuSyncAction =
    when {
        local == remote -> MenuSyncAction.ACKNOWLEDGE
        acknowledged == local -> MenuSyncAction.RECEIVE
        acknowledged == remote -> MenuSyncAction.PUBLISH
        else -> MenuSyncAction.CONFLICT
    }
