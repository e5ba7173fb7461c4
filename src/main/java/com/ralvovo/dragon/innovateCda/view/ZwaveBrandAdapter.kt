/*
 * Lists every BrandType constant in declaration order, labelled by its title string resource. A
 * tap is passed to the listener.
 */
package com.ralvovo.dragon.innovateCda.view

import com.ralvovo.dragon.innovateCda.model.BrandType

/** Every Z-Wave brand. */
class ZwaveBrandAdapter(listener: OnBrandClickListener) :
    TextListAdapter<BrandType>(BrandType.values().toList(), { c, b -> c.getString(b.title) }, onClick = { listener.onBrandClick(it) }) {
    interface OnBrandClickListener {
        fun onBrandClick(brandType: BrandType)
    }
}
