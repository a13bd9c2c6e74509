/*
 * Reorders apps so that up to a given number of listed packages come first, in the array's order.
 * The settings app can follow them, then every other app in its original order. Input is keyed by
 * package name in an insertion-ordered map, and each match is removed as it is placed, so no app
 * appears twice. The leftovers are appended at the end. The returned count says how many apps were
 * placed ahead of the rest.
 */
package com.getkeepsafe.applock.sorting

import com.getkeepsafe.applock.ui.main.model.AppInfo
import com.getkeepsafe.applock.util2.AppPackages

// Packages that are placed first, in this order
private val priorityPackages = arrayOf(
    "com.whatsapp",
    "com.facebook.orca",
    "com.facebook.katana",
    "com.sec.android.gallery3d",
    "com.android.mms",
    "com.instagram.android",
    "com.android.contacts",
    "com.google.android.youtube",
    "com.google.android.gm",
    "com.android.chrome",
    "com.android.gallery3d",
    "com.sec.android.app.myfiles",
    "com.android.vending",
    "com.snapchat.android",
    "com.google.android.apps.photos",
    "com.google.android.apps.docs",
    "com.google.android.talk",
    "com.google.android.apps.plus",
    "com.google.android.music",
    "com.sec.android.app.camera",
    "com.android.email",
    "com.android.providers.downloads.ui",
    "com.google.android.apps.maps",
    "com.android.calendar",
    "com.google.android.play.games",
    "com.android.browser",
    "com.sec.android.app.sbrowser",
    "com.mxtech.videoplayer.ad",
    "kik.android",
    "com.google.android.videos",
    "com.samsung.android.app.memo",
    "com.viber.voip",
    "com.skype.raider",
    "com.google.android.apps.magazines",
    "com.twitter.android",
    "com.imo.android.imoim",
    "com.lenovo.anyshare.gps",
    "com.google.android.apps.books",
    "com.sec.android.app.popupcalculator",
    "com.samsung.everglades.video",
    "com.samsung.android.video",
    "com.sec.android.app.music",
    "com.sec.android.app.samsungapps",
    "com.sec.android.app.clockpackage",
    "com.android.calculator2",
    "com.android.stk",
    "com.android.dialer",
    "com.facebook.lite",
    "com.dropbox.android",
    "com.UCMobile.intl",
    "com.bsb.hike",
    "com.mediatek.filemanager",
    "com.supercell.clashofclans",
    "com.sec.android.app.voicerecorder",
    "jp.naver.line.android",
    "com.android.music",
    "com.samsung.video",
    "com.sonyericsson.album",
    "com.motorola.MotGallery2",
    "com.mediatek.videoplayer",
    "com.estrongs.android.pop",
    "com.android.deskclock",
    "com.android.soundrecorder",
    "com.appstar.callrecorder",
    "cn.xender",
    "com.bbm",
    "com.tencent.mm",
    "com.sec.android.app.fm",
    "com.kiloo.subwaysurf",
    "com.microsoft.skydrive",
    "com.zhiliaoapp.musically",
    "com.supercell.clashroyale",
    "com.samsung.android.sm",
    "org.telegram.messenger",
    "com.truecaller",
    "com.sec.android.app.voicenote",
    "com.samsung.android.email.ui",
    "com.lge.camera",
    "com.lbe.parallel.intl",
    "com.lge.filemanager",
    "com.venticake.retrica",
    "com.samsung.android.email.provider",
    "com.fortafygames.colorswitch",
    "devian.tubemate.home",
    "com.vlingo.midas",
    "com.picsart.studio",
    "com.google.android.keep",
    "com.tumblr",
    "com.lge.music",
    "com.spotify.music",
    "com.netflix.mediaclient",
    "com.google.android.apps.docs.editors.docs",
    "com.vkontakte.android",
    "com.sec.chaton",
    "com.lookout",
    "com.cmplay.tiles2",
    "org.videolan.vlc",
    "com.cleanmaster.mguard",
    "flipboard.app",
    "com.google.android.apps.translate",
    "com.mojang.minecraftpe"
)

/**
 * Prioritize the provided list of apps based on:
 *  1. The priority list
 *  2. Settings app
 *  3. The original order
 *
 *  Returns a pair of (number of apps placed first, list)
 */
fun prioritize(
        infos: List<AppInfo>,
        priorityApps: Int,
        needsSettingsApp: Boolean
): Pair<Int, List<AppInfo>> {
    // LinkedHashMap keeps the input order for leftover apps. With duplicate package names only the
    // last AppInfo is kept, so the output can be shorter than the input.
    val remaining = infos.associateByTo(LinkedHashMap(infos.size)) { it.packageName }
    val list = ArrayList<AppInfo>(infos.size)

    // Priority follows the array, not the input order. A listed package missing from the input is
    // skipped without using a slot.
    for (pkg in priorityPackages) {
        // The cap is checked before each pick. With priorityApps 2 and three listed apps present,
        // only the first two listed are taken; with 0 or less, none are.
        if (list.size >= priorityApps) {
            break
        }

        val app = remaining.remove(pkg)
        if (app != null) {
            list.add(app)
        }
    }

    // The settings app is added after the cap, so the count can reach priorityApps + 1. If it is
    // absent or already placed, nothing is added.
    if (needsSettingsApp) {
        val app = remaining.remove(AppPackages.settingsPackage)
        if (app != null) {
            list.add(app)
        }
    }

    // Example: priorityApps 3, input [x, com.whatsapp, y, settings app] and needsSettingsApp true
    // give [com.whatsapp, settings app, x, y] with count 2.
    val appsUnlocked = list.size
    list.addAll(remaining.values)
    return appsUnlocked to list
}
