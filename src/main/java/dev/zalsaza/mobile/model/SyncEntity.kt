/*
 * Names the four kinds of data a sync can be enabled for.
 */
package dev.zalsaza.mobile.model

enum class SyncEntity { CHATS, ISSUES, WORKSPACES, JOBS }
