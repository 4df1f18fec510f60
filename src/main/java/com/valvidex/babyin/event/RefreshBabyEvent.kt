package com.valvidex.babyin.event

/**
 * Event for refresh baby
 */
class RefreshBabyEvent
