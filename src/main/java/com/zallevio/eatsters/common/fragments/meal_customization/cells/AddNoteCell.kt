package com.zallevio.eatsters.common.fragments.meal_customization.cells

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.fragments.meal_customization.MCData

import java.lang.ref.WeakReference

class AddNoteCell(view: View) : PlainTableCell<MCData.NoteData>(view) {
    val noteTetField: EditText = view.findViewById(R.id.etNote)
    val titleLabel: TextView = view.findViewById(R.id.titleLabel)
    /**
     * Held weakly so the cell does not keep the delegate alive; once it is collected, edits go
     * nowhere.
     */
    var delegate: WeakReference<AddNoteCellDelegate>? = null
    var textWatcher: TextWatcher? = null

    override fun configure(item: MCData.NoteData) {

        // Drop the old watcher before setText, so a recycled cell never stacks listeners, each edit
        // calls the delegate once, and showing a row's note never writes it back.
        textWatcher?.apply { noteTetField.removeTextChangedListener(this) }
        noteTetField.setText(item.note ?: "")

        textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The row keeps the typed note, so binding it again shows it.
                item.note = s?.toString()
                delegate?.get()?.noteTextChanged(s?.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
        noteTetField.addTextChangedListener(textWatcher)

        // set title
        val number = item.sectionNumber
        // sectionNumber fills the format argument of the title string.
        titleLabel.text = titleLabel.context.resources.getString(R.string.add_a_note_for_the_restaurant, number)
    }
}
