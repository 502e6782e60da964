// Stand-in for Material Components' TextInputEditText, which can't be built here: the platform EditText does the work.
package com.google.android.material.textfield

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/**
 * Only the two-argument constructor exists, whereas the Material class can also be built from a
 * context alone.
 */
class TextInputEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs)
