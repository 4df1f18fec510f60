package com.valvidex.babyin.event

/**
 * Event for select emoji
 */
class EmojiEvent(var text: String)
