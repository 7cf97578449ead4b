/*
 * Declares the Retrofit endpoints, relative to the base URL given to ApiClient, for server time,
 * screens, media, playlists, media files and app updates. Every call except getServerTime sends
 * the key in the X-API-Key header, and all are suspend functions called from coroutines.
 */
package com.telvenia.app.network

import okhttp3.ResponseBody

import com.telvenia.app.model.Media
import com.telvenia.app.model.Playlist
import com.telvenia.app.model.Screen
import com.telvenia.app.model.ServerTime
import com.telvenia.app.model.UpdateInfo

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {

    @GET("api/time")
    suspend fun getServerTime(): ServerTime

    @GET("api/screens/{id}")
    suspend fun getScreen(
        @Path("id") id: Int,
        @Header("X-API-Key") apiKey: String
    ): Screen

    @GET("api/media/{id}")
    suspend fun getMedia(
        @Path("id") id: Int,
        @Header("X-API-Key") apiKey: String
    ): Media

    @GET("api/playlists/{id}")
    suspend fun getPlaylist(
        @Path("id") id: Int,
        @Header("X-API-Key") apiKey: String
    ): Playlist

    @Streaming
    @GET("api/media/{id}/file")
    suspend fun downloadMediaFile(
        @Path("id") id: Int,
        @Header("X-API-Key") apiKey: String
    ): ResponseBody

    @GET("api/update/check")
    suspend fun checkUpdate(
        @Query("currentVersion") currentVersion: String,
        @Query("versionCode") versionCode: Int,
        @Header("X-API-Key") apiKey: String
    ): UpdateInfo

    @Streaming
    @GET
    suspend fun downloadApk(
        @Url url: String,
        @Header("X-API-Key") apiKey: String
    ): ResponseBody
}
