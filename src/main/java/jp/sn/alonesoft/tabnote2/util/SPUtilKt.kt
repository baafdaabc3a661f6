/*
 * Int codes for the tab position and list or grid settings.
 */
@file:JvmName("SPUtilKt")

package jp.sn.alonesoft.tabnote2.util

const val TAB_POSITION_TOP = 0
const val TAB_POSITION_BOTTOM = 1


const val LIST_GRID_ID_LIST = 0
const val LIST_GRID_ID_GRID_3 = 1
