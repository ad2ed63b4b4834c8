package com.galravia.videoediter

/**
 * Gives each sticker action a fixed integer index, from 0 to 3.
 */
enum class StickerActionIndex(val index: Int) {
    ACTION_REMOVE(0), ACTION_TRANS(1), ACTION_SCALE(2), ACTION_COPY(3);
}
