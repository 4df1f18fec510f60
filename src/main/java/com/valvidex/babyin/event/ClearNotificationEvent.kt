package com.valvidex.babyin.event

/**
 * Event for clearing notifications
 */
class ClearNotificationEvent
