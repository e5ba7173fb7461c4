package com.ralvovo.dragon.innovateCda.view

/** A step that shows what the flow reports about it. */
interface CdaView {
    fun onStatusChanged(status: ViewStatus)
}
