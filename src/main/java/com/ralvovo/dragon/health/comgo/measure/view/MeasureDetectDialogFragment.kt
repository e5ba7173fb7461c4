/*
 * Shows a frameless dialog with an optional picture and an optional line of text, both passed in
 * as resource IDs. newInstance stores the IDs in the arguments bundle, and onCreateView reads them
 * back to fill the view. onCreate sets the style before the dialog exists, and onCreateDialog then
 * builds a dialog with that theme, a transparent window background and a back key that does
 * nothing.
 */
package com.ralvovo.dragon.health.comgo.measure.view

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ralvovo.dragon.R

class MeasureDetectDialogFragment : DialogFragment() {

    companion object {
        /**
         * The keys "1" and "2" must match the ones onCreateView reads. Pass 0 for either ID to
         * leave that view as the layout defines it.
         */
        fun newInstance(imageRes: Int, descRes: Int): MeasureDetectDialogFragment {
            val args = Bundle().apply {
                putInt("1", imageRes)
                putInt("2", descRes)
            }

            return MeasureDetectDialogFragment().apply {
                arguments = args
            }
        }
    }//companion object

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs in onCreate, before onCreateDialog, so the style and theme are already set
        // when the dialog is built from `theme`.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
    }//onCreate


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_comgo_measure_detect_2, container, false)

        // If the arguments or a key are missing, the value is 0. The check below then skips that
        // view, so its visibility stays whatever the layout sets.
        val resourceId = arguments?.getInt("1", 0) ?: 0
        val descResource = arguments?.getInt("2", 0) ?: 0

        if (resourceId > 0) view.findViewById<ImageView>(R.id.image).apply {
            visibility = View.VISIBLE
            setImageResource(resourceId)
        }

        if (descResource > 0) view.findViewById<TextView>(R.id.description).apply {
            visibility = View.VISIBLE
            text = getString(descResource)
        }

        return view
    }//onCreateView


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // `theme` is the value set by setStyle in onCreate.
        return object : Dialog(requireContext(), theme) {

            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                // This clears the window's own background, so only the inflated layout's drawing
                // shows around the content.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }//onCreate

            /**
             * An empty override means the back key never dismisses this dialog, so the dialog has
             * to be closed some other way.
             */
            override fun onBackPressed() {}

        }//Dialog

    }//onCreateDialog

}//MeasureDetectDialogFragment
