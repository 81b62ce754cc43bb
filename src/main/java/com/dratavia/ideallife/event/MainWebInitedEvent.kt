package com.dratavia.ideallife.event

/**
 * Posted when the main page reports app.web.ready.
 */
class MainWebInitedEvent
