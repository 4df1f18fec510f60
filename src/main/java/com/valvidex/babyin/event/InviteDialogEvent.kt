package com.valvidex.babyin.event

/**
 * Event for the invite dialog
 */
class InviteDialogEvent
