package com.valvidex.babyin.event

/**
 * Event for delete date text
 */
class DeleteDateEvent(var text: String)
