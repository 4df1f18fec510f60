package com.valvidex.babyin.event

/**
 * Event for keyboard show or hide
 */
class KeyBoardEvent(var showKeyboard: Boolean)
