/*
 * Defines one top-level, read-only delay of 500 milliseconds for this package.
 */
package com.getkeepsafe.applock.ui.main.view

val delayMs = 500L
