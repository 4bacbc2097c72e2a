/*
 * View.generateViewId avoids build-time IDs, so calling prepare repeatedly keeps a view's first
 * ID.
 */
package com.brilano.sphereviewapp

import android.view.View

// 仅在视图还没有ID时分配一个新ID
fun View.prepare() {
    if (this.id == View.NO_ID) {
        this.id = View.generateViewId()
    }
}
