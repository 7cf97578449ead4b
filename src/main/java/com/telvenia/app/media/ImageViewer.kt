/*
 * Loads images from URLs into ImageViews through Glide and clears Glide's caches on demand. Both
 * public load methods share one private loader, which differs only in its request options and
 * scale type. Errors raised while the request is being set up are logged, not thrown.
 */
package com.telvenia.app.media

import android.content.Context
import android.util.Log
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/**
 * Image viewer for displaying images in media mode or wall mode
 * Uses Glide to load the images
 */
class ImageViewer(private val context: Context) {

    companion object {
        private const val TAG = "ImageViewer"
    }
    
    private var currentImageUrl: String? = null
    
    /**
     * Loads an image from URL into an ImageView with center-crop scaling.
     * Used for MEDIA mode.
     */
    fun loadImage(imageView: ImageView, url: String) {
        loadImageInternal(imageView, url, wallMode = false)
    }
    
    /**
     * Loads an image bound to a wall slot, stretched to fill the slot (FIT_XY).
     * Used for WALL mode.
     */
    fun loadImageForWall(imageView: ImageView, url: String) {
        loadImageInternal(imageView, url, wallMode = true)
    }
    
    private fun loadImageInternal(imageView: ImageView, imageUrl: String, wallMode: Boolean) {
        try {
            currentImageUrl = imageUrl
            Log.d(TAG, "Loading image from URL: $imageUrl, wallMode=$wallMode")
            
            // Blank covers empty and whitespace-only strings. currentImageUrl has already been
            // overwritten with such a URL, and the view is left untouched.
            if (imageUrl.isBlank()) {
                Log.e(TAG, "Image URL is blank")
                return
            }
            
            // Only media mode adds centerCrop, so Glide crops the image itself. Wall mode leaves
            // the image uncropped, so FIT_XY stretches the whole image to the slot's bounds.
            val options = if (wallMode) {
                // Wall slot: transparent placeholder, no crop transformation (not even the one
                // Glide would take from the view's earlier scale type)
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontTransform()
                    .dontAnimate()
                    .placeholder(android.R.color.transparent)
            } else {
                // Media: center-crop with a gallery placeholder
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(android.R.drawable.ic_menu_gallery)
            }
            
            // Glide runs the request asynchronously. A failed download or decode is handled inside
            // Glide, so the catch below only sees exceptions thrown while the request is being
            // built.
            Glide.with(context)
                .load(imageUrl)
                .apply(options)
                .into(imageView)
            
            // Set the appropriate scale type
            imageView.scaleType = if (wallMode) ImageView.ScaleType.FIT_XY else ImageView.ScaleType.CENTER_CROP
            // With adjustViewBounds off, the view keeps its laid-out size instead of resizing to
            // the image's aspect ratio.
            imageView.adjustViewBounds = false
            
            Log.d(TAG, "Image load command sent to Glide")
        } catch (e: Exception) {
            Log.e(TAG, "Error loading image", e)
            e.printStackTrace()
        }
    }
    
    /**
     * Clears the Glide memory and disk caches.
     * Runs the disk-cache flush on a background thread.
     */
    fun clearCache() {
        // Each call starts a new thread. Exceptions thrown inside that thread are not caught by
        // this try block.
        try {
            Glide.get(context).also { glide ->
                // Memory cache must be cleared on main thread
                glide.clearMemory()
            }
            // Disk cache clearing must be off the main thread (Glide requirement)
            Thread { Glide.get(context).clearDiskCache() }.start()
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing cache", e)
        }
    }
}
