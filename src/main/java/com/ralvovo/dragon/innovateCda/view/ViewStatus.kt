/*
 * Status values that the flow reports to a CdaView step.
 */
package com.ralvovo.dragon.innovateCda.view

enum class ViewStatus { ERROR, OPEN_WEB_STORE }
