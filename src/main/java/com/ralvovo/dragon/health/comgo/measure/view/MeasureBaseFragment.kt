/*
 * Gives measurement fragments a controller fetched from the host activity's ViewModel store.
 */
package com.ralvovo.dragon.health.comgo.measure.view

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ralvovo.dragon.health.comgo.measure.model.MeasureController

/** A measurement screen: it shares the activity's MeasureController. */
abstract class MeasureBaseFragment : Fragment() {
    /**
     * This is resolved anew on every read, and requireActivity throws before the fragment is
     * attached.
     */
    val measureController: MeasureController
        get() = ViewModelProviders.of(requireActivity()).get(MeasureController::class.java)
}
