/*
 * Gson model for the update-check reply; every field except updateAvailable is nullable, so the
 * version, download and message details may be missing.
 */
package com.telvenia.app.model

import com.google.gson.annotations.SerializedName

data class UpdateInfo(
    @SerializedName("updateAvailable") val updateAvailable: Boolean,
    @SerializedName("version") val version: String?,
    @SerializedName("versionCode") val versionCode: Int?,
    @SerializedName("downloadUrl") val downloadUrl: String?,
    @SerializedName("fileSize") val fileSize: Long?,
    @SerializedName("fileName") val fileName: String?,
    @SerializedName("message") val message: String?
)
