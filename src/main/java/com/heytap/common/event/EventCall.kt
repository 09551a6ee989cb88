package com.heytap.common.event

/**
 * The call an event belongs to, handed to listeners as it is.
 */
interface EventCall
