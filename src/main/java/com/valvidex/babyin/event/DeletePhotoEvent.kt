package com.valvidex.babyin.event

import com.valvidex.babyin.data.Photo

/**
 * Event for delete photo
 */
class DeletePhotoEvent(var photo: Photo)
