/*
 * Immutable movie record in which only id and name are required and other fields default to empty
 * strings.
 */
package com.solvolio.tvlauncher

data class MovieItem(
    val id: String,
    val name: String,
    val posterUrl: String = "",
    val category: String = "",
    val year: String = "",
    val videoPath: String = "",
    val pinyin: String = "",
    val genre: String = "",
    val subtitle: String = ""
)
