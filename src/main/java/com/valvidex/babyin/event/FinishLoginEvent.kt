package com.valvidex.babyin.event

/**
 * Event for finish login
 */
class FinishLoginEvent
