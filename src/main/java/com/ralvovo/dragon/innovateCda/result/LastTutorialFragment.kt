/*
 * Shows the closing tutorial screen for FlowState.STATE_APP_TUTORIAL. onViewCreated fills a
 * ViewPager with the images from CdaMessages.getTutorialImages(), binds a CirclePageIndicator to
 * that pager, and wires a skip button that ends the flow. The adapter and button are lateinit
 * fields, assigned only in onViewCreated, so nothing may touch them before the view exists.
 */
package com.ralvovo.dragon.innovateCda.result

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.flow.CdaContract.FlowState
import com.ralvovo.dragon.innovateCda.model.CdaMessages
import com.ralvovo.dragon.innovateCda.view.TutorialPagerAdapter
import com.ralvovo.dragon.ui.CirclePageIndicator

class LastTutorialFragment: BaseCdaFragment() {

    override val state = FlowState.STATE_APP_TUTORIAL
    private lateinit var adapter: TutorialPagerAdapter
    private lateinit var btnSkip: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_state_last_tutorial_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setNavigationVisible(false)

        val controlsIndicator = view.findViewById<CirclePageIndicator>(R.id.controlsPageIndicator)
        val viewPager = view.findViewById<ViewPager>(R.id.viewpager)

        val images = CdaMessages.getTutorialImages()
        // The adapter is set on the pager before the indicator is bound, so the indicator attaches
        // to a pager that already holds its pages.
        adapter = TutorialPagerAdapter(context!!, images)
        viewPager.adapter = adapter
        controlsIndicator.setViewPager(viewPager)

        btnSkip = view.findViewById(R.id.btn_skip)
        btnSkip.setOnClickListener {
            // Skipping finishes the whole hosting activity rather than sending an event to the
            // view model, so the flow ends here instead of moving to another state.
            activity!!.finish()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
