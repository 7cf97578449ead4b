/*
 * Ties one playlist entry to a media id, with its position and optional duration.
 */
package com.telvenia.app.model

import com.google.gson.annotations.SerializedName

data class PlaylistMediaItem(
    @SerializedName("media_id") val mediaId: Int,
    @SerializedName("order") val order: Int,
    @SerializedName("duration") val duration: Int?
)
