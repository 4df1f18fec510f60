/*
 * Stand-in for Anko's org.jetbrains.anko.sdk25.coroutines.onClick, written for this app: not the
 * real library. With no coroutines library here, the handler runs directly on the click.
 */
package org.jetbrains.anko.sdk25.coroutines

import android.view.View

fun View.onClick(handler: (v: View?) -> Unit) {
    setOnClickListener { v -> handler(v) }
}
