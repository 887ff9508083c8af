/*
 * Constant string keys for square tags: favorites, discover and six tags named after series.
 */
package com.example.danmaku.app.ui.square

object SquareTagKeys {
    const val FAVORITES = "favorites"
    const val DISCOVER = "discover"
    const val NARUTO = "naruto"
    const val FRIEREN = "frieren"
    const val CRAYON = "crayon"
    const val ONE_PIECE = "one_piece"
    const val BOCCHI = "bocchi"
    const val DEMON_SLAYER = "demon_slayer"
}
