package com.getkeepsafe.applock.ui.hub

/**
 * One app of the family in the hub list: icon and string resources, and its package.
 */
data class HubAppItem(val icon: Int,
                      val name: Int,
                      val description: Int,
                      val packageName: String)
