package dev.zalsaza.mobile.ui

import dev.zalsaza.mobile.data.RemoteTermHandle

/** A console session's connection: the gateway's terminal socket or the on-device shell. */
internal typealias TerminalSessionHandle = RemoteTermHandle
