// Stand-in for Material Components' MaterialAlertDialogBuilder, which can't be built here: the platform
// AlertDialog.Builder does the work (title, view, buttons, show).
package com.google.android.material.dialog

import android.app.AlertDialog
import android.content.Context

/**
 * Unlike the Material builder, this applies no Material theme overlay or shaped background.
 */
class MaterialAlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
