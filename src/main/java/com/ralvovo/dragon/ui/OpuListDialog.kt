/*
 * Shows a dialog that lists OPUs. newInstance turns each non-null CameraInfo into a two-line
 * string (name, then uid) and stores the strings in the fragment arguments. onCreateDialog reads
 * them back to build an AlertDialog. Keeping the data in arguments lets the list survive when the
 * fragment is recreated.
 */
package com.ralvovo.dragon.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.ralvovo.dragon.R
import com.ralvovo.model.CameraInfo

/** Lists the account's OPUs, each with its name and UID. */
class OpuListDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Falls back to an empty list when no arguments were set, which leads to the no-OPU
        // message below.
        val lines = arguments?.getStringArrayList(ARG_LINES) ?: arrayListOf()
        val builder = AlertDialog.Builder(requireActivity()).setTitle(R.string.sidebar_info)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
        // An empty list shows a message instead of rows. Rows get a null listener, so tapping one
        // runs no code of this class, and the OK button closes the dialog.
        if (lines.isEmpty()) builder.setMessage(R.string.dialog_no_opu) else builder.setItems(lines.toTypedArray(), null)
        return builder.create()
    }

    companion object {
        private const val ARG_LINES = "opu_lines"

        fun newInstance(list: ArrayList<CameraInfo>?): OpuListDialog {
            val lines = ArrayList<String>()
            // A null name becomes empty, so that row is "\n" plus the uid. Null entries in the
            // list are skipped.
            list?.forEach { opu -> if (opu != null) lines.add((opu.name ?: "") + "\n" + opu.uid) }
            return OpuListDialog().apply { arguments = Bundle().apply { putStringArrayList(ARG_LINES, lines) } }
        }
    }
}
