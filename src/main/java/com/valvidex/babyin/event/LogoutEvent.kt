package com.valvidex.babyin.event

/**
 * Event for logout
 */
class LogoutEvent
