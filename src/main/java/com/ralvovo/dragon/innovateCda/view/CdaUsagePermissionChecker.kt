package com.ralvovo.dragon.innovateCda.view

/** The host asks the user for permissions a step needs. */
interface CdaUsagePermissionChecker {
    fun requestPermissions(perms: Array<String>, rationale: String)
}
