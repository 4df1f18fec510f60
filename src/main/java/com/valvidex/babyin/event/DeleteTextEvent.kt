package com.valvidex.babyin.event

/**
 * Event for delete content text
 */
class DeleteTextEvent
