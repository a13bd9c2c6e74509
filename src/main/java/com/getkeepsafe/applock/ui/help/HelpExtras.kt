/*
 * Extra key carrying the FAQ resource id into MarkdownActivity.
 */
package com.getkeepsafe.applock.ui.help

val argResId = "ARG_RESID"
