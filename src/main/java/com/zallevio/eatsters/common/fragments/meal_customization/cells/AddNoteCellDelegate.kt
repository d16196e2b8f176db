/*
 * Callback that AddNoteCell calls after each edit with the note text, which may be null.
 */
package com.zallevio.eatsters.common.fragments.meal_customization.cells

interface AddNoteCellDelegate {
    fun noteTextChanged(note: String?)
}
