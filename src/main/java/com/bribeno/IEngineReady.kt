package com.bribeno

/**
 * Told by a [BaseFaceEngine] when it can detect faces, and when it can no longer.
 */
interface IEngineReady {
    fun engineReady()

    fun engineDisconnected()
}
