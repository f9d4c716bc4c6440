/*
 * Pairs a row's title with the drawable resource id shown as its icon.
 */
package com.torroren.android.ui.dialog.item

data class ListItem(val title: String, val icon: Int)
