/*
 * Declares PublishPresenter as a class with no members.
 */
package com.valvidex.babyin.presenter

class PublishPresenter
